package com.rallavex.rpp.networkconfig.centos.ip.route;

/**
 * Kinds of route selector terms. The route parser falls back to a TABLE value only when it parses
 * as an integer.
 */
public enum IpRouteSelectorType {

    ROOT, //route command ("show" | "list" | "flush" | "add" | "del" | "change" | "append" |"replace" | "monitor")
    MATCH,
    EXACT,
    TABLE,// table id or name
    PROTO,// routing protocol
    TYPE, //  route type ("unicast" | "local" | "broadcast" | "multicast" | "throw" |"unreachable" | "prohibit" | "blackhole" | "nat")
    SCOPE
}
