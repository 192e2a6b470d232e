package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the parsing of the proc files that hold the IPv6 kernel configuration.
 */
public class ProcIpv6KernelConfigParser extends AbstractNetworkScriptParser<Ipv6KernelConfigKey, String> {

	private static final Logger LOG = LoggerFactory.getLogger(ProcIpv6KernelConfigParser.class);

	private final File procDir;

	/**
	 * The only constructor.
	 *
	 * @param logPrefix
	 * 		Log prefix used for log message clarity, e.g. interface name.
	 * @param procDir
	 * 		Path to the proc directory to read from for the relevant IPv6 interface.
	 */
	public ProcIpv6KernelConfigParser(final String logPrefix, final File procDir) {
		super(logPrefix, procDir);
		// This is kept here because parse() builds one file path per key from it.
		this.procDir = procDir;
	}

	/**
	 * @return Returns the Ipv6KernelConfigKey.class.
	 */
	@Override
	protected Class<Ipv6KernelConfigKey> getConfigKeyClass() {
		return Ipv6KernelConfigKey.class;
	}

	/**
	 * Puts the value text for the given key into the internal map.
	 */
	@Override
	protected void addMapEntry(final Ipv6KernelConfigKey key, final String valueText) {
		configMap.put(key, valueText);
	}

	/**
	 * Parses the input and returns a Map that contains the parsing result.
	 */
	@Override
	public Map<Ipv6KernelConfigKey, String> parse() throws ConfigurationParsingException {
		// process all KernelConfigKeys
		for (Ipv6KernelConfigKey key : Ipv6KernelConfigKey.values()) {
			File configFile = new File(procDir, key.getProcFileName());
			try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
				// Only the first line is read and trimmed. An empty file yields null, and the key
				// is left out of the map without error.
				String value = reader.readLine();
				if (value != null) {
					addMapEntry(key, value.trim());
				}
			} catch (FileNotFoundException e) {
				// Any missing or unreadable key file aborts the whole parse, so callers get either
				// every present key or an exception.
				String msg = String.format("[%s] Failed to parse %s", logPrefix, key);
				LOG.error(msg, e);
				throw new ConfigurationParsingException(msg, e);
			} catch (IOException e) {
				String msg = String.format("[%s] Failed to parse %s", logPrefix, key);
				LOG.error(msg, e);
				throw new ConfigurationParsingException(msg, e);
			}
		}

		// The inherited map is returned, and put overwrites a key read earlier on this instance.
		return configMap;
	}
}
