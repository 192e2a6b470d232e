package com.rallavex.rpp.networkconfig.ip.addr;

/**
 * Scope of an address or route; the lower-cased name is the scope word of the ip command.
 */
public enum NetworkAddressScope {
    GLOBAL,
    SITE,
    LINK,
    HOST,
    NOWHERE
}
