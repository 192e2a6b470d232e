/*
 * Parses the global network settings script into GlobalConfigKey entries with String values,
 * removing every double quote, so NETWORKING_IPV6="yes" is stored as yes.
 */
package com.rallavex.rpp.networkconfig.centos;

import java.io.File;

public class GlobalSettingsParser extends AbstractNetworkScriptParser<GlobalConfigKey, String> {

	public GlobalSettingsParser(File scriptFile) {
		super("global", scriptFile);
	}
	
	@Override
	protected Class<GlobalConfigKey> getConfigKeyClass() {
		return GlobalConfigKey.class;
	}
	
	@Override
	protected void addMapEntry(GlobalConfigKey key, String valueText) {
		
		// remove all quotes
		configMap.put(key, valueText.replaceAll("\"", ""));
		
	}
}
