package com.rallavex.rpp.networkconfig.ip.route;

/**
 * Flags of a route hop; the lower-cased name is the word of the ip command.
 */
public enum NetworkRouteHopFlag {
    ONLINK,
    PERVASIVE
}
