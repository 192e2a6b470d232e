/*
 * Reports network devices by reading ifcfg scripts in a configurable scripts directory. Hardware
 * names and addresses come from scanning and parsing matching scripts on every call, bond and
 * sub-interface names come from file names alone, and enabled IP families come from the global
 * network settings file. The directory and a flag telling whether it is the standard location are
 * shared state, changed together under the instance lock by setNetworkScriptsDir; the bond listing
 * takes the same lock, while the other readers don't.
 */
package com.rallavex.rpp.networkconfig.filesystem;

import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.NetworkInfoProvider;
import com.rallavex.rpp.networkconfig.centos.GlobalConfigKey;
import com.rallavex.rpp.networkconfig.centos.GlobalSettingsParser;
import com.rallavex.rpp.networkconfig.centos.IfcfgScriptParser;
import com.rallavex.rpp.networkconfig.centos.InterfaceConfigKey;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link NetworkInfoProvider} which relies only on the
 * Centos file system. 
 */
public enum FileSystemNetworkInfoProvider implements NetworkInfoProvider {
	INSTANCE;
	private static final Logger LOG = LoggerFactory.getLogger(FileSystemNetworkInfoProvider.class);
	
	/**
	 * Matches lowercase letters then digits, capturing the digits: eth0 gives 0, while enp0s3
	 * doesn't match because letters follow the digits.
	 */
	static final Pattern HW_DEVICE_NAME_PARSE_PATTERN = Pattern.compile("[a-z]*([0-9]*)"); 
	
	private File networkScriptsDir = NetworkConfigConstants.NETWORK_SCRIPTS_DIR;
	private boolean stdSysconfigDirLocation = true;
	
	public void setNetworkScriptsDir(File networkScriptsDir) {
		synchronized (this) {
			this.networkScriptsDir = networkScriptsDir;
			// Recomputed on each change so getEnabledFamilies knows whether to use the standard
			// global settings file.
			stdSysconfigDirLocation = NetworkConfigConstants.NETWORK_SCRIPTS_DIR.equals(networkScriptsDir);
		}
	}
	
	private Map<String, String> getInterfaceMap() {
		Map<String, String> ifaceMap = new HashMap<>();
		
		try {
		
			for (File ifaceFile : networkScriptsDir.listFiles(new HardwareInterfaceScriptFilter())) {
				// ifcfg-eth0 gives device name eth0.
				String deviceName = ifaceFile.getName().replace("ifcfg-", "");
				IfcfgScriptParser parser = new IfcfgScriptParser(deviceName, ifaceFile);
				Map<InterfaceConfigKey, Object> configValues = parser.parse();
				// The generated address is the fallback used when the script has no HWADDR.
				String hwAddr = generateHwAddr(deviceName);
				
				//Value from the script overrides the generated one, if present
				Object hwAddrObject = configValues.get(InterfaceConfigKey.HWADDR);
				if (hwAddrObject != null) {
					hwAddr = hwAddrObject.toString();
				}
				
				ifaceMap.put(deviceName, hwAddr);
			}
			return ifaceMap;
		} catch (ConfigurationParsingException e) {
			// Parse failures become an unchecked IllegalStateException, so the map and name
			// getters declare no checked exception.
			String msg = "Unable to determine network interfaces";
			LOG.error(msg, e);
			throw new IllegalStateException(msg, e);
		}
		
	}
	
	private String generateHwAddr(String deviceName) {
		// The captured digits are appended to this prefix: eth0 gives 00:00:00:00:00:00 and eth12
		// gives 00:00:00:00:00:012.
		StringBuilder builder = new StringBuilder("00:00:00:00:00:0");
		
		Matcher matcher = HW_DEVICE_NAME_PARSE_PATTERN.matcher(deviceName);
		if (matcher.matches()) {
			return builder.append(matcher.group(1)).toString();
		}
		
		// Names the pattern rejects are returned unchanged as their own address.
		return deviceName;
	}

	@Override
	public Set<String> getHardwareNetworkInterfaceNames() {
		// Each call rescans and reparses the directory; the result is a read-only view.
		return Collections.unmodifiableSet(getInterfaceMap().keySet());
	}

	@Override
	public Map<String, String> getHardwareNetworkInterfaceMap() {
		return Collections.unmodifiableMap(getInterfaceMap());
	}
	
	@Override
	public Set<String> getChannelBondingNetworkInterfaceNames() {
		// A missing or non-directory scripts location throws IllegalStateException instead of
		// returning an empty set.
		if (networkScriptsDir == null || !networkScriptsDir.exists() || !networkScriptsDir.isDirectory()) {
			String msg = "Could not access " + networkScriptsDir;
			LOG.error(msg);
			throw new IllegalStateException(msg);
		}

		String[] bondScripts = null;
		
		synchronized (this) {
			bondScripts = networkScriptsDir.list( new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// ifcfg-bond0 matches; ifcfg-bond0.5 and ifcfg-bond don't.
					return name.matches("ifcfg-bond[0-9]+");
				}});

		}

		// Sorted in string order, so bond10 comes before bond2.
		Set<String> nameSet = new TreeSet<>();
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
		String[] subNames = networkScriptsDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// The device name becomes part of the regex, so for eth0 both ifcfg-eth0.100 and
				// ifcfg-eth0. match.
				return name.matches("ifcfg-" + deviceName + "\\.[0-9]*$");
			}
		});
		
		if (subNames != null) {
			for (String subName : subNames) {
				subs.add(subName.replace("ifcfg-", ""));
			}
		}
		
		return subs;
	}

	@Override
	public Collection<IpFamily> getEnabledFamilies() throws ConfigurationParsingException {
		Collection<IpFamily> families = EnumSet.noneOf(IpFamily.class);
		
		// Outside the standard location the settings file is named network in the scripts
		// directory's parent, so /tmp/cfg/network-scripts uses /tmp/cfg/network.
		File scriptFile = stdSysconfigDirLocation
			? NetworkConfigConstants.NETWORK_CONFG_FILE
			: new File(networkScriptsDir.getParentFile(), "network");
			
		GlobalSettingsParser parser = new GlobalSettingsParser(scriptFile);
		Map<GlobalConfigKey, String> configMap = parser.parse();
		
		String value = configMap.get(GlobalConfigKey.NETWORKING_IPV4);
		// Only the exact value yes enables a family; missing or other values leave it out, so the
		// result can be empty.
		if ("yes".equals(value)) {
			families.add(IpFamily.INET);
		}
		
		value = configMap.get(GlobalConfigKey.NETWORKING_IPV6);
		if ("yes".equals(value)) {
			families.add(IpFamily.INET6);
		}
		
		return families;
	}
	
	/**
	 * Accepts ifcfg files whose device name is letters then digits, such as ifcfg-eth0, and
	 * rejects ifcfg-eth0.100 and ifcfg-enp0s3.
	 */
	private static class HardwareInterfaceScriptFilter implements FilenameFilter {
		@Override
		public boolean accept(File parentDir, String fileName) {
			if (!fileName.startsWith("ifcfg-")) {
				return false;
			}
			
			String deviceName = fileName.replace("ifcfg-", "");
			
			//Filter out the loopback device
			if (deviceName.equals("lo")) {
				// lo itself matches the name pattern, so it has to be excluded here.
				return false;
			}
			
			//Filter out bonding devices
			if (deviceName.matches("bond[0-9]+")) {
				// bond0 also matches the name pattern; bonds are listed separately by
				// getChannelBondingNetworkInterfaceNames.
				return false;
			}
			
			//Now look at the basename
			Matcher matcher = HW_DEVICE_NAME_PARSE_PATTERN.matcher(deviceName);
			if (matcher.matches()) {
				return true;
			}
			return false;
		}
	};

}
