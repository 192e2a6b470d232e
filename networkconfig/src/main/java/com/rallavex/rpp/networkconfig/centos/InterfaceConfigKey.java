/*
 * Lists the ifcfg keys the interface parser accepts. A script key is upper-cased and looked up
 * among these constant names, and a key with no matching constant is logged and its line skipped,
 * so a new key needs a constant here.
 */
package com.rallavex.rpp.networkconfig.centos;

/**
 * Represents the configuration keys found in the
 * <code>/etc/sysconfig/network-scripts/ifcfg-eth0</code> script.
 * 
 *
 */
public enum InterfaceConfigKey {

    BONDING_OPTS, BOOTPROTO, BROADCAST, DEFROUTE, DEVICE, DHCP_HOSTNAME, DHCPV6C, DHCPV6C_OPTIONS, DNS1, DNS2, DOMAIN, ETHTOOL_OPTS, GATEWAY, HOTPLUG, HWADDR, IPADDR, IPV4_FAILURE_FATAL, IPV6ADDR, IPV6ADDR_SECONDARIES, IPV6INIT, IPV6_AUTOCONF, IPV6_DEFAULTGW, IPV6_FAILURE_FATAL, IPV6_MTU, IPV6_PRIVACY, LINKDELAY, MACADDR, MASTER, MTU, NAME, NETMASK, NETWORK, NM_CONTROLLED, ONBOOT, ONPARENT, PEERDNS, PREFIX, SEARCH, SLAVE, STATE, SRCADDR, TYPE, USERCTL, UUID, VLAN;

}
