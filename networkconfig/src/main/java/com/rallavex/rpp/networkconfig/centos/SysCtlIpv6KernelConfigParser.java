/*
 * Parses a sysctl file into IPv6 kernel settings, keyed by Ipv6KernelConfigKey, for the config
 * types that are active. A line's key text matches only if some active type gives that exact
 * sysctl key. By default both 'all' and 'default' are active.
 */
package com.rallavex.rpp.networkconfig.centos;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SysCtlIpv6KernelConfigParser extends AbstractNetworkScriptParser<Ipv6KernelConfigKey, String> {

	public static final String CONFIG_TYPE_ALL = "all"; //$NON-NLS-1$
	public static final String CONFIG_TYPE_DEFAULT = "default"; //$NON-NLS-1$
	
	/**
	 * The order sets lookup priority in getConfigKey; the constructor adds 'all' before 'default'.
	 */
	private final List<String> activeConfigTypes = new ArrayList<String>();
	
	public SysCtlIpv6KernelConfigParser(String logPrefix, File scriptFile) {

		super(logPrefix, scriptFile);
		
		activeConfigTypes.add(CONFIG_TYPE_ALL);
		activeConfigTypes.add(CONFIG_TYPE_DEFAULT);
	}

	public void setActiveConfigTypes(String... types) {
		
		// Replaces rather than adds; passing null leaves no active types, so every key lookup then
		// throws.
		activeConfigTypes.clear();
		
		if (types != null) {
			activeConfigTypes.addAll(Arrays.asList(types));
		}
	}
	
	public List<String> getActiveConfigTypes() {
		// Returns the live list, so changes made through it change which keys match.
		return activeConfigTypes;
	}
	
	@Override
	protected Class<Ipv6KernelConfigKey> getConfigKeyClass() {
		return Ipv6KernelConfigKey.class;
	}

	@Override
	protected void addMapEntry(Ipv6KernelConfigKey key, String valueText) {
		// Overwrites earlier values, so the last matching line for a key wins.
		configMap.put(key, valueText);
	}

	@Override
	protected Ipv6KernelConfigKey getConfigKey(String keyText) {

		// Tries the types in list order and each key within a type, and returns the first exact
		// match; text that no active type matches gives an IllegalArgumentException.
		for (String configType : activeConfigTypes) {

			for (Ipv6KernelConfigKey key : Ipv6KernelConfigKey.values()) {

				if (key.getSysCtlKey(configType).equals(keyText)) {
					return key;
				}
			}
		}

		throw new IllegalArgumentException("no such key: " + keyText); //$NON-NLS-1$		
	}
}
