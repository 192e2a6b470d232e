/*
 * Option keywords for ip addr selectors, each rendered as its lowercase name, such as dev or
 * flaglist.
 */
package com.rallavex.rpp.networkconfig.centos.ip.addr;

public enum IpAddrSelectorType {
    DEV,
    SCOPE,
    TO,
    FLAGLIST
}
