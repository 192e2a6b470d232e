/*
 * Lists ip link keywords as constants, from UP and DOWN through MTU, NETNS, ALIAS and VF.
 */
package com.rallavex.rpp.networkconfig.centos.ip.link;

public enum IpLinkSelectorType
{
    UP,
    DOWN,
    ARP,
    PROMISC,
    ALLMULTICAST,
    DYNAMIC,
    MULTICAST,
    TXQUEUELEN,
    NAME,
    ADDRESS,
    MTU,
    NETNS,
    ALIAS,
    VF;
}
