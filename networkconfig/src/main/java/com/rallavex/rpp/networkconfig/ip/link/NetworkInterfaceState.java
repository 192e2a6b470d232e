package com.rallavex.rpp.networkconfig.ip.link;

/**
 * Operational state of a link as ip link prints it.
 */
public enum NetworkInterfaceState {
    UP,
    DOWN,
    UNKNOWN
}
