/*
 * Object kinds a selector can address; each is rendered as its lowercase name.
 */
package com.rallavex.rpp.networkconfig.centos.ip;

public enum IpObject {
    ADDR,
    LINK,
    ROUTE,
    RULE
}
