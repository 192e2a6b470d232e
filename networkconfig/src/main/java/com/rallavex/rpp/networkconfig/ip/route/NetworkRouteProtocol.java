package com.rallavex.rpp.networkconfig.ip.route;

/**
 * Routing protocol identifiers (iproute2 rt_protos); the lower-cased name is the proto word of
 * the ip command.
 */
public enum NetworkRouteProtocol {
    UNSPEC,
    REDIRECT,
    KERNEL,
    BOOT,
    STATIC,
    GATED,
    RA,
    MRT,
    ZEBRA,
    BIRD,
    DNROUTED,
    XORP,
    NTK,
    DHCP
}
