package com.rallavex.rpp.networkconfig.ip.link;

/**
 * Kind of a typed interface. The name is the ifcfg TYPE value; the alias is the word after
 * "link/" in ip link output (bonds show "link/ether" and are told apart by their name).
 */
public enum NetworkInterfaceType {
    Ethernet("ether"),
    Bond(null),
    Loopback("loopback");

    private final String alias;

    private NetworkInterfaceType(final String alias) {
        this.alias = alias;
    }

    /**
     * @param alias the link type word of ip link, e.g. "ether"
     * @return the type with that alias
     * @throws IllegalArgumentException if no type has that alias
     */
    public static NetworkInterfaceType fromAlias(final String alias) {
        for (final NetworkInterfaceType type : values()) {
            if (type.alias != null && type.alias.equals(alias)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown link type: " + alias);
    }
}
