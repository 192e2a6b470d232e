package com.rallavex.rpp.networkconfig.dhclient;

/**
 * Names of the DHCP options that dhclient.conf statements set or list; {@link #toString()} gives
 * the name as written in dhclient.conf, e.g. <code>domain-name-servers</code>.
 */
public enum DhcpOptionName {
    BROADCAST_ADDRESS,
    DHCP_LEASE_TIME,
    DOMAIN_NAME,
    DOMAIN_NAME_SERVERS,
    DOMAIN_SEARCH,
    HOST_NAME,
    INTERFACE_MTU,
    NIS_DOMAIN,
    NIS_SERVERS,
    NTP_SERVERS,
    ROUTERS,
    SUBNET_MASK,
    TIME_OFFSET;

    /**
     * @param name
     *            an option name, e.g. <code>subnet-mask</code>
     * @return the matching constant
     * @throws IllegalArgumentException
     *             if no constant matches
     */
    public static DhcpOptionName decode(String name) {
        return valueOf(name.toUpperCase().replace('-', '_'));
    }

    @Override
    public String toString() {
        return name().toLowerCase().replace('_', '-');
    }
}
