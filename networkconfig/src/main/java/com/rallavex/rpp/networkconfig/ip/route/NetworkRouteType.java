package com.rallavex.rpp.networkconfig.ip.route;

/**
 * Route and rule types; the lower-cased name is the type word of the ip command.
 */
public enum NetworkRouteType {
    UNICAST,
    LOCAL,
    BROADCAST,
    MULTICAST,
    THROW,
    UNREACHABLE,
    PROHIBIT,
    BLACKHOLE,
    NAT,
    MASQUERADE
}
