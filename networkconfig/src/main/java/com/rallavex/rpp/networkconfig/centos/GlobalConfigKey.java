package com.rallavex.rpp.networkconfig.centos;

/**
 * Represents the configuration keys found in the 
 * <code>/etc/sysconfig/network</code> script
 * 
 * 
 */
public enum GlobalConfigKey {

	/**
	 * IPv4 network gateway (next hop).
	 */
	GATEWAY,
	
	
	/**
	 * Must be an available network device. network start will start the device and add a route to a remote 
	 * peer if any of the network scripts define a BROADCAST and NETMASK for a specific device. If the peer is 
	 * reachable only through the default gateway defined by GATEWAY, the option GATEWAYDEV should be used to 
	 * specify the device that provides access to that gateway. In the absence of GATEWAYDEV, route add default 
	 * instructs the kernel to select the first non-loopback interface as gateway.
	 */
	GATEWAYDEV,
	
	/**
	 * The fully-qualified hostname 
	 */
	HOSTNAME,
	
	/**
	 * Constant names must equal the script's keys after upper-casing; a renamed constant stops
	 * that key being read.
	 */
	IPV6_DEFAULTGW,
	
	
	/**
	 * getEnabledFamilies reads only NETWORKING_IPV4 and NETWORKING_IPV6 from this set.
	 */
	NETWORKING,

	
	/**
	 * Whether IPv4 networking is enabled.
	 */
	NETWORKING_IPV4,
	
	
	/**
	 * Whether IPv6 networking is enabled.
	 */
	NETWORKING_IPV6,
	
	
	/**
	 *  On systems that have a channel-bonded interface and have VLANs defined on that interface, 
	 *  the gethostbyname returns the IP address of the specific VLAN instead of the master bond. 
	 *  Update this value to specify if name to IP resolution should follow the specified interface.
	 */
	NM_BOND_VLAN_ENABLED
	
}
