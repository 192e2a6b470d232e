/*
 * Answers questions about the host's network interfaces by combining command output with the
 * contents of the network-scripts directory. Hardware interfaces come from an ip link listing, and
 * Ethernet ones also get an ethtool permanent-address query; both commands are built by the shared
 * command factory. Bond and sub-interface names are read from ifcfg file names in
 * networkScriptsDir, and enabled IP families come from the global network script found next to
 * that directory. setNetworkScriptsDir and the bond listing both lock the singleton, so a
 * directory change and its flag are seen together.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.NetworkInfoProvider;
import com.rallavex.rpp.networkconfig.centos.ethtool.EthToolPermanentAddressCommandParser;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.link.IpLinkCommandParser;
import com.rallavex.rpp.networkconfig.centos.ip.link.IpLinkSelector;
import com.rallavex.rpp.networkconfig.centos.util.Factory;
import com.rallavex.rpp.networkconfig.centos.util.NetworkCommand;
import com.rallavex.rpp.networkconfig.centos.util.ProcessBuilderNetworkCommandFactory;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.link.NetworkInterfaceType;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CentosNetworkInfoProvider implements NetworkInfoProvider {

	/**
	 * The singleton instance
	 */
	INSTANCE;
	
	private static final Logger LOG = LoggerFactory.getLogger(CentosNetworkInfoProvider.class);
	
	/**
	 * A null sudo file turns off the ethtool lookup, so getPermanentHardwareAddress returns null
	 * for every device.
	 */
	private File sudoFile = NetworkConfigConstants.SUDO_CMD;
	
	private Factory<NetworkCommand> networkCommandFactory = ProcessBuilderNetworkCommandFactory.INSTANCE;

	protected File networkScriptsDir = NetworkConfigConstants.NETWORK_SCRIPTS_DIR;
	
	/**
	 * True only while networkScriptsDir equals the standard location; getEnabledFamilies then
	 * reads the standard global file instead of one beside the directory.
	 */
	protected boolean stdNetworkScriptDirLocation = true;
	
	
	public void setNetworkScriptsDir(File networkScriptsDir) {
		// Locked together with the listing in getChannelBondingNetworkInterfaceNames, so the
		// directory and its flag change as one.
		synchronized(this) {
			this.networkScriptsDir = networkScriptsDir;
			this.stdNetworkScriptDirLocation = NetworkConfigConstants.NETWORK_SCRIPTS_DIR.equals(networkScriptsDir);
		}
	}
	
	public void setSudoFile(File sudoFile) {
		this.sudoFile = sudoFile;
	}
	
	public void setNetworkCommandFactory(Factory<NetworkCommand> networkCommandFactory) {
		this.networkCommandFactory = networkCommandFactory;
	}
	
	/**
	 * Joins the bytes as two upper-case hex digits each, separated by colons. For example, {0x0a,
	 * (byte)0xff} gives 0A:FF; null yields null and an empty array yields an empty string.
	 */
	public static String formatHardwareAddress(byte[] addr) {
		if (addr == null) 
			return null;
		StringBuffer buffer = new StringBuffer();
		for (byte chunk : addr) {
			if (buffer.length() > 0) {
				buffer.append(":");
			}
			buffer.append(String.format("%02X", chunk));
		}
		return buffer.toString();
	}
	
	/**
	 * Get a map of the ethernet hardware interfaces and their corresponding
	 * hardware addresses
	 * 
	 * @return
	 */
	private Map<String,String> getInterfaceMap() {

		Map<String,String> ifaceMap = new HashMap<String, String>();
		
		IpLinkSelector selector = new IpLinkSelector(IpAction.LIST);
		IpLinkCommandParser parser = new IpLinkCommandParser(selector);
		parser.setNetworkCommandFactory(networkCommandFactory);

		
		try {
			// Only links of Ethernet type are kept; all other types are skipped.
			for (TypedNetworkInterface iface : parser.parse()) {
				
				if (iface.getType() == NetworkInterfaceType.Ethernet) {
					String hwaddr = getPermanentHardwareAddress(iface.getDeviceName());
					// A non-zero permanent address becomes the map value, or the device name
					// itself when ethtool gave nothing. When ethtool reports all zeros, the
					// address from ip link is used instead, but bond devices, names shaped like
					// base.number and addresses already in the map are left out.
					if (!"00:00:00:00:00:00".equals(hwaddr)) {
						ifaceMap.put(iface.getDeviceName(), hwaddr == null ? iface.getDeviceName() : hwaddr);
					} else if (!iface.getDeviceName().matches("bond[0-9]+") 
							&& !iface.getDeviceName().matches("^[a-z0-9]*\\.[0-9]*$") 
							&& !ifaceMap.containsValue(iface.getHwAddr())) {
						ifaceMap.put(iface.getDeviceName(), iface.getHwAddr());
					}
				}
			}
			
			return ifaceMap;
			
		} catch (ConfigurationParsingException e) {
			final String msg = "Unable to determine network interfaces";
			LOG.error(msg, e);
			// A parse failure reaches callers of both public interface getters as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(msg, e);
		}
	}
	
	
	private String getPermanentHardwareAddress(String deviceName) {
		if (sudoFile == null) {
			return null;
		}
		
		EthToolPermanentAddressCommandParser parser = new EthToolPermanentAddressCommandParser(sudoFile, deviceName);
		parser.setNetworkCommandFactory(networkCommandFactory);
		try {
			// A parse failure is logged and treated like no answer, so getInterfaceMap falls back
			// to the device name.
			return parser.parse();
		} catch (ConfigurationParsingException e) {
			LOG.error("Failed to parse permanent hardware address for " + deviceName, e);
			return null;
		}
	}
	
	@Override
	public Set<String> getHardwareNetworkInterfaceNames() {
		// Each call runs the commands again; the returned view cannot be modified.
		return Collections.unmodifiableSet(getInterfaceMap().keySet());
	}
	
	@Override
	public Map<String,String> getHardwareNetworkInterfaceMap() {
		return Collections.unmodifiableMap(getInterfaceMap());
	}	
	

	
	@Override
	public Set<String> getChannelBondingNetworkInterfaceNames() {

		// This is assumed to be not-null if it was set at all
		if (networkScriptsDir == null ||
				!networkScriptsDir.exists() ||
				!networkScriptsDir.isDirectory()) {
			final String msg = "Could not access "+ networkScriptsDir; 
			LOG.error(msg);
			throw new IllegalStateException(msg);
		}
		
		
		String[] bondScripts = null;
		// synchronize across the set and invocation to make it thread-consistent
		synchronized(this) {
			
			bondScripts = networkScriptsDir.list(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					// Only names like ifcfg-bond0 or ifcfg-bond12 match; the prefix is then
					// stripped to give bond0, and the TreeSet keeps the names sorted.
					return name.matches("ifcfg-bond[0-9]+");
				}
			});
		}
		
		Set<String> nameSet = new TreeSet<String>();
		// File.list returns null when the listing cannot be read, which gives an empty set here.
		if (bondScripts != null) {
			for (String scriptName : bondScripts) {
				nameSet.add(scriptName.replace("ifcfg-", ""));
			}
		}
		
		return nameSet;
	}

	@Override
	public Set<String> getSubInterfaceNames(final String deviceName) {

		Set<String> subs = new TreeSet<>();
		
		String[] subNames = networkScriptsDir.list(new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				// deviceName goes into the pattern as given, so for eth0 the file ifcfg-eth0.100
				// matches and yields eth0.100.
				return name.matches("ifcfg-"+deviceName+"\\.[0-9]*$");
			}
		});
		
		if (subNames != null) {
			for (String subName : subNames) 
				subs.add(subName.replace("ifcfg-", ""));
		}
		
		return subs;
	}
	
	
	
	
	@Override
	public Collection<IpFamily> getEnabledFamilies() throws ConfigurationParsingException {

		Collection<IpFamily> families = EnumSet.noneOf(IpFamily.class);
		
		// get the network file
		final File scriptFile = stdNetworkScriptDirLocation ? NetworkConfigConstants.NETWORK_CONFG_FILE : new File(networkScriptsDir.getParentFile(), "network");
		// Outside the standard layout, the global file is the network file in the parent of
		// networkScriptsDir: for example, /x/network-scripts gives /x/network.
		final GlobalSettingsParser parser = new GlobalSettingsParser(scriptFile);
		
		final Map<GlobalConfigKey, String> configMap = parser.parse();
		
		// NETWORKING_IPV4=yes
		// NETWORKING_IPV6=no
		String value = configMap.get(GlobalConfigKey.NETWORKING_IPV4);
		// Only the exact value yes, after the parser strips quotes, enables a family, so a missing
		// key leaves it out and the result can be empty.
		if ("yes".equals(value))
			families.add(IpFamily.INET);
		
		value = configMap.get(GlobalConfigKey.NETWORKING_IPV6);
		if ("yes".equals(value))
			families.add(IpFamily.INET6);
		
		return families;
	}
	
}
