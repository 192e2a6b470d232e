package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>dhcp-lease-time</code> DHCP option, in seconds.
 */
public class DhcpLeaseTimeOption extends DhcpOption<Integer> {

    public DhcpLeaseTimeOption(Integer seconds) {
        super(DhcpOptionName.DHCP_LEASE_TIME, seconds);
    }
}
