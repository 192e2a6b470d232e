package com.rallavex.rpp.networkconfig.centos;

/**
 * Specific kernel configuration keys and their namings.
 * For IPv6, there are "/proc" file system entries and "sysctl" keys.
 * 
 * 
 *
 */
public enum Ipv6KernelConfigKey {

	IPV6_DISABLED("disable_ipv6", "net.ipv6.conf.%s.disable_ipv6"),
	AUTOCONF("autoconf", "net.ipv6.conf.%s.autoconf"),
	MTU("mtu", "net.ipv6.conf.%s.mtu");
	
	
	/**
	 * The name of the corresponding "/proc" file system file
	 */
	private final String procFileName;
	
	/**
	 * The output format for a "sysctl" call 
	 */
	private final String sysCtlKeyFmt;
	
	Ipv6KernelConfigKey(String procFileName, String sysCtlKeyFmt) {
		this.procFileName = procFileName;
		this.sysCtlKeyFmt = sysCtlKeyFmt;
	}
	
	/**
	 * This is the file name only, e.g. disable_ipv6, without the directory.
	 */
	public String getProcFileName() {
		return procFileName;
	}
	
	/**
	 * configType fills the %s, e.g. MTU with "eth0" gives net.ipv6.conf.eth0.mtu.
	 */
	public String getSysCtlKey(String configType) {
		return String.format(sysCtlKeyFmt, configType);
	}
	
}
