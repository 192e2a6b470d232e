package com.rallavex.rpp.networkconfig.ip.addr;

/**
 * The role an address plays in an interface or route configuration.
 */
public enum NetworkAddressType {
    PRIMARY,
    SECONDARY,
    NETMASK,
    GATEWAY,
    DNS,
    NETWORK,
    SRCADDR
}
