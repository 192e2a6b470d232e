/*
 * Actions a selector can request; each is rendered on the command line as its lowercase name.
 */
package com.rallavex.rpp.networkconfig.centos.ip;

public enum IpAction {
    ADD,
    DEL,
    LIST,
    FLUSH,
    CHANGE,
    APPEND,
    REPLACE,
    SET
}
