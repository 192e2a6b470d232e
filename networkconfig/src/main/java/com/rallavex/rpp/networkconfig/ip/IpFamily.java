package com.rallavex.rpp.networkconfig.ip;

/**
 * Address family; the lower-cased name is the family word of the ip command (ip -f inet6).
 */
public enum IpFamily {
    INET,
    INET6
}
