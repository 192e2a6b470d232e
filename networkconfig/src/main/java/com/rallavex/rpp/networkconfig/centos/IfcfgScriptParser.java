/*
 * Parses one interface's ifcfg script into InterfaceConfigKey entries, using the device name as
 * the log prefix; each value is stored as a String with all double quotes removed.
 */
package com.rallavex.rpp.networkconfig.centos;

import java.io.File;

public class IfcfgScriptParser extends AbstractNetworkScriptParser<InterfaceConfigKey, Object> {

	public IfcfgScriptParser(String deviceName, File scriptFile) {
		super(deviceName, scriptFile);
	}
	
	@Override
	protected Class<InterfaceConfigKey> getConfigKeyClass() {
		return InterfaceConfigKey.class;
	}
	
	@Override
	protected void addMapEntry(InterfaceConfigKey key, String valueText) {

		// remove all quotes
		configMap.put(key, valueText.replaceAll("\"", ""));
	}
}
