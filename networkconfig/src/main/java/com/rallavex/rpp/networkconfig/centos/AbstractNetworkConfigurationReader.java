/*
 * Reads a CentOS host's network settings into a configuration object of type C, with subclasses
 * supplying the interface-specific parts. getNetworkConfig drives the read: the subclass lists the
 * interfaces and builds the config from them, then this class fills in the host table, DNS and
 * dhclient settings, and the subclass's populateGlobalSettings runs last. File locations and
 * collaborators sit in protected fields that default to shared constants and singletons; the
 * setters replace them, and each read uses whatever the fields hold at that moment. The apply
 * helpers turn parsed key maps into config values, logging and skipping bad entries rather than
 * failing. isSupplicantServiceEnabled runs chkconfig and reads its output on executor threads.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.HostTableEntry;
import com.rallavex.rpp.networkconfig.Ipv6KernelConfig;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.NetworkInfoProvider;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.dhclient.DhClientConfigParser;
import com.rallavex.rpp.networkconfig.centos.dns.DnsConfigKey;
import com.rallavex.rpp.networkconfig.centos.dns.DnsScriptParser;
import com.rallavex.rpp.networkconfig.centos.security.SupplicantConfigurationParser;
import com.rallavex.rpp.networkconfig.centos.util.ChkconfigStreamConsumer;
import com.rallavex.rpp.networkconfig.centos.util.ExecutorManager;
import com.rallavex.rpp.networkconfig.centos.util.Factory;
import com.rallavex.rpp.networkconfig.centos.util.LoggingStreamConsumer;
import com.rallavex.rpp.networkconfig.centos.util.NetworkCommand;
import com.rallavex.rpp.networkconfig.centos.util.ProcessBuilderNetworkCommandFactory;
import com.rallavex.rpp.networkconfig.centos.util.RppExecutorManager;
import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dns.DnsConfig;
import com.rallavex.rpp.networkconfig.dns.DnsOption;
import com.rallavex.rpp.networkconfig.dns.SortListEntry;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to provide basic functionality to read network across different
 * system installed on CentOS. Provides a default functionality for reading the
 * global settings, host entries, DNS settings and LAN security if implemented
 *
 */
public abstract class AbstractNetworkConfigurationReader<C extends PlcmNetworkConfig>
		implements NetworkConfigurationReader {
	private static final Logger LOG = LoggerFactory
			.getLogger(AbstractNetworkConfigurationReader.class);
	/**
	 * Placeholders are, in order: the source being read (such as "resolv.conf", "hosts" or
	 * "global"), the key or kind of entry, the rejected text, and the reason.
	 */
	private static final String IGNORE_ADDR_MSG = "[{}] Ignoring {} address [{}] - {}";
	private static final String INVALID_ADDRESS = "address is not valid";
	private static final String WRONG_IP_VERSION = "wrong IP version";

	/**
	 * Three placeholders: the source or log prefix, the key, and the reason it was skipped.
	 */
	private static final String IGNORE_CONFIGKEY_MSG = "[{}] Ignoring configuration key: {} - {}";
	private static final String UNSUPPORTED = "unsupported key";
	private static final String MISSING_VALUE = "missing value";

	/**
	 * These shared instances are the defaults; setNetworkInfoProvider, setExecutorManager and
	 * setNetworkCommandFactory replace them for this reader only.
	 */
	protected NetworkInfoProvider networkInfoProvider = CentosNetworkInfoProvider.INSTANCE;
	protected ExecutorManager executorManager = RppExecutorManager.INSTANCE;

	protected Factory<NetworkCommand> networkCommandFactory = ProcessBuilderNetworkCommandFactory.INSTANCE;

	/**
	 * Each read method looks up these file fields when it is called, so a setter called before
	 * getNetworkConfig changes which file is read.
	 */
	protected File networkScriptsDir = NetworkConfigConstants.NETWORK_SCRIPTS_DIR;

	protected File dnsConfigFile = NetworkConfigConstants.DNS_CONFIG_FILE;

	protected File dhClientConfigFile = NetworkConfigConstants.DHCLIENT_CONFIG_FILE;

	protected File globalConfigFile = NetworkConfigConstants.NETWORK_CONFG_FILE;

	protected File hostTableFile = NetworkConfigConstants.HOST_TABLE_FILE;

	protected File sysCtlConfigFile = NetworkConfigConstants.SYSCTL_FILE;
	
	/**
	 * Passed to SupplicantConfigurationParser when LAN security settings are read.
	 */
	protected File sudoFile = NetworkConfigConstants.SUDO_CMD;
	
	/**
	 * @param networkInfoProvider
	 *            the networkInfoProvider to set
	 */
	public void setNetworkInfoProvider(NetworkInfoProvider networkInfoProvider) {
		this.networkInfoProvider = networkInfoProvider;
	}

	/**
	 * @param networkScriptsDir
	 *            the networkScriptsDir to set
	 */
	public void setNetworkScriptsDir(File networkScriptsDir) {
		this.networkScriptsDir = networkScriptsDir;
	}

	/**
	 * @param dnsConfigFile
	 *            the dnsConfigFile to set
	 */
	public void setDnsConfigFile(File dnsConfigFile) {
		this.dnsConfigFile = dnsConfigFile;
	}

	/**
	 * @param dhClientConfigFile
	 *            the dhClientConfigFile to set
	 */
	public void setDhClientConfigFile(File dhClientConfigFile) {
		this.dhClientConfigFile = dhClientConfigFile;
	}

	/**
	 * @param globalConfigFile
	 *            the globalConfigFile to set
	 */
	public void setGlobalConfigFile(File globalConfigFile) {
		this.globalConfigFile = globalConfigFile;
	}

	/**
	 * @param hostTableFile
	 *            the hostTableFile to set
	 */
	public void setHostTableFile(File hostTableFile) {
		this.hostTableFile = hostTableFile;
	}

	/**
	 * @param sysCtlConfigFile
	 *            the sysCtlConfigFile to set
	 */
	public void setSysCtlConfigFile(File sysCtlConfigFile) {
		this.sysCtlConfigFile = sysCtlConfigFile;
	}

	/**
	 * @param executorManager
	 *            the executorManager to set
	 */
	public void setExecutorManager(ExecutorManager executorManager) {
		this.executorManager = executorManager;
	}

	/**
	 * @param networkCommandFactory
	 *            the networkCommandFactory to set
	 */
	public void setNetworkCommandFactory(
			Factory<NetworkCommand> networkCommandFactory) {
		this.networkCommandFactory = networkCommandFactory;
	}
	
	/**
	 * Allows to configure the sudo command to use.
	 * 
	 * @param sudoFile
	 */
	public void setSudoFile(File sudoFile) {
		this.sudoFile = sudoFile;
	}

	@Override
	public abstract void populateInterface(EthernetInterface iface)
		throws ConfigurationParsingException;

  @Override
  public abstract void populateInterface(BondInterface iface)
      throws ConfigurationParsingException;
	
	/**
	 * Two overloads: one reads kernel IPv6 settings for the whole configuration, the other for a
	 * single Ethernet interface.
	 */
	protected abstract void readIpv6KernelConfig(C config) 
    throws ConfigurationParsingException;
  
  protected abstract void readIpv6KernelConfig(EthernetInterface ethIface) 
      throws ConfigurationParsingException;

	/**
	 * Called by getNetworkConfig after the host table, DNS and dhclient settings are already set
	 * on the configuration.
	 */
	protected abstract void populateGlobalSettings(C configuration)
			throws ConfigurationParsingException;

	/**
	 * Populates the lan security settings of a network interface.
	 *
	 * Lan security can be configured on a network interface basis.
	 *
	 * @param lanSecConfig
	 *            The lan security settings to populate
	 * @param deviceName
	 *            The device's name
	 * @throws ConfigurationParsingException
	 *             On any error during the parsing
	 */
	protected void populateLanSecuritySettings(LanSecurityConfig lanSecConfig,
			String deviceName) throws ConfigurationParsingException {
		// For device "eth0" the format yields "wired_supplicant-ieth0.conf", looked up under
		// SUPPLICANT_DIR.
		String scriptFileName= String.format("%s-i%s.conf", 
				"wired_supplicant", deviceName);
		File scriptFile = new File(NetworkConfigConstants.SUPPLICANT_DIR, 
				scriptFileName);
		// A missing file forces enabled to false, but an existing file never turns it on; it only
		// keeps a true value that the caller already set.
		lanSecConfig.setEnabled(lanSecConfig.isEnabled() && scriptFile.exists());
		if (scriptFile.exists()) {
			// parse the supplicant.conf for this interface
			SupplicantConfigurationParser parser = new SupplicantConfigurationParser(sudoFile, deviceName);
			// Fields are copied one by one into the caller's object instead of replacing it, so
			// the caller keeps its reference and the enabled flag set above.
			LanSecurityConfig parsedLanSecurityConfig = parser.parse();
			// Update the LAN security settings for that interface
			lanSecConfig.setCaCertFile(parsedLanSecurityConfig.getCaCertFile());
			lanSecConfig.setClientCertFile(parsedLanSecurityConfig.getClientCertFile());
			lanSecConfig.setClientKeyFile(parsedLanSecurityConfig.getClientKeyFile());
			lanSecConfig.setClientKeyPassword(parsedLanSecurityConfig.getClientKeyPassword());
			lanSecConfig.setMethod(parsedLanSecurityConfig.getMethod());
			lanSecConfig.setPassword(parsedLanSecurityConfig.getPassword());
			lanSecConfig.setProtocol(parsedLanSecurityConfig.getProtocol());
			lanSecConfig.setUserName(parsedLanSecurityConfig.getUserName());
		}
	}

	/**
	 * Retrieves the available TypedNetworkInterfaces supported by the system.
	 *
	 * Each returned TypedNetworkInterface will contain populated with the
	 * supported metadata
	 */
	@Override
	public abstract Set<TypedNetworkInterface> getInterfaces()
			throws ConfigurationParsingException;

	/**
	 * Reads the whole network configuration
	 *
	 * @see NetworkConfigurationReader#getNetworkConfig()
	 */
	@Override
	public C getNetworkConfig() throws ConfigurationParsingException {
		// Interfaces are read first because newConfig needs them. Any
		// ConfigurationParsingException from a later step ends the whole read with no partial
		// result.
		Set<TypedNetworkInterface> ifaces = this.getInterfaces();
		C config = newConfig(ifaces);
		/**populate the Host Table settings */
		config.setHostTable(readHostTable());
		/** populate the DNS settings	 */
		config.setDnsConfig(readDnsConfiguration());
		/** populate the DHClient settings*/
		config.setDhClientConfig(readDhClientConfiguration());
		/** populate the global settings */
		this.populateGlobalSettings(config);
		return config;
	}

	/**
	 * Subclass factory for the concrete configuration, built around the interfaces already
	 * discovered.
	 */
	protected abstract C newConfig(Set<TypedNetworkInterface> ifaces);

	@Override
	/**
	 * This is a helper method to determine if the supplicant service is
	 * configured to autostart
	 */
	public boolean isSupplicantServiceEnabled()
			throws ConfigurationParsingException {
		// chkconfig runs with no arguments, so its output lists every service with its run levels
		// and the consumer must pick out one service.
		String[] cmdLine = { NetworkConfigConstants.CHKCONFIG_CMD
				.getAbsolutePath() };
		boolean enabled = false;
		// try-with-resources closes the command on every path, including the early returns and
		// thrown exceptions below.
		try (NetworkCommand cmd = networkCommandFactory.getInstance()) {
			cmd.setCommandToExecute(cmdLine);
			NetworkCommand.CommandStatus status = cmd.execute();
			// Anything other than a started status means no output can be read, so the check fails
			// with an exception instead of returning false.
			if (status != NetworkCommand.CommandStatus.CMD_STARTED) {
				throw new ConfigurationParsingException(
						"Failed to determine whether lan security is enabled");
			}
			Future<Map<String, Map<Integer, Boolean>>> result = null;
			// stdout and stderr are drained on separate executor threads while waitFor blocks; a
			// child process can stall if its output pipes fill up and nobody reads them.
			try (ChkconfigStreamConsumer outConsumer = new ChkconfigStreamConsumer(
					cmd.getStdoutStream());
					LoggingStreamConsumer errConsumer = new LoggingStreamConsumer(
					"stderr", cmd.getStderrStream(),
					LoggingStreamConsumer.LogLevel.ERROR)) {
				// The future yields a map from service name to run level to on/off, filled in by
				// ChkconfigStreamConsumer as it reads stdout.
				result = executorManager.getExecutorService().submit(
						outConsumer);
				executorManager.getExecutorService().submit(errConsumer);

				// exitCode stays null unless the command reached CMD_FINISHED, and a null code
				// takes the warning branch below.
				Integer exitCode = null;
				try {
					cmd.waitFor();
					if (cmd.getCommandStatus() == NetworkCommand.CommandStatus.CMD_FINISHED) {
						exitCode = cmd.getExitCode();
					}
				} catch (IllegalStateException ise) {
					throw new ConfigurationParsingException(
							"Failed to determine whether lan security is enabled");
				}
				// Only a clean exit (code 0) leads to reading the parsed output; any other code,
				// or none, logs a warning and returns false without throwing.
				if (exitCode != null && exitCode.intValue() == 0) {
					Map<String, Map<Integer, Boolean>> runLevelMap = null;
					String msg = "Failed to obtain command result";
					try {
						// Blocks until the stdout consumer has finished parsing; an interrupt or a
						// failure inside the consumer becomes a ConfigurationParsingException.
						runLevelMap = result.get();
					} catch (InterruptedException ie) {
						LOG.error(msg, ie);
						throw new ConfigurationParsingException(msg, ie);
					} catch (ExecutionException ee) {
						LOG.error(msg, ee);
						throw new ConfigurationParsingException(msg, ee);
					}
					// A service missing from chkconfig's listing counts as not enabled.
					if (runLevelMap.containsKey("wired_supplicant")) {
						Map<Integer, Boolean> levelsMap = runLevelMap
								.get("wired_supplicant");
						List<Integer> enabledLevels = new ArrayList<Integer>();
						for (Map.Entry<Integer, Boolean> entry : levelsMap
								.entrySet()) {
							if (entry.getValue().booleanValue()) {
								enabledLevels.add(entry.getKey());
							}
						}
						// The service counts as enabled if run level 3 or 5 is on. Example:
						// {2=true, 3=false, 5=true} gives enabledLevels [2, 5], and contains(5)
						// makes the result true.
						enabled = enabledLevels.contains(3)
								|| enabledLevels.contains(5);

					} else {
						return false;
					}
				} else {
					// log a warning and return false
					LOG.warn("Failed to determine whether lan security is enabled");
					return false;
				}
			}
		}
		return enabled;
	}

	
	/**
	 * Apply IPv6 Kernel Configuration to the Ipv6Config object
	 * @param logPrefix
	 * @param ipv6Config
	 * @param ipv6Map
	 */
	protected void applyIpv6KernelConfig(String logPrefix, Ipv6KernelConfig ipv6Config, Map<Ipv6KernelConfigKey, String> ipv6Map) {
	   // A null config or map leaves everything unchanged, with nothing logged.
	   if ((ipv6Config == null) || (ipv6Map == null)) {
	      return;
    }
	   for (Map.Entry<Ipv6KernelConfigKey, String> configEntry : ipv6Map
          .entrySet()) {
      Ipv6KernelConfigKey key = configEntry.getKey();
      String value = configEntry.getValue();
      // Null or blank values are logged and skipped; every other value is trimmed before it is
      // interpreted.
      if ((value == null) || (value.trim().isEmpty())) {
         LOG.warn(IGNORE_CONFIGKEY_MSG, new Object[] {logPrefix, key, MISSING_VALUE});
         continue;
      }
      value = value.trim();
      switch(key) {
        case IPV6_DISABLED:
          // Only the exact string "1" gives true; "0", "yes" or any other text gives false.
          ipv6Config.setIpv6Disabled("1".equals(value));
          break;
        case AUTOCONF:
          ipv6Config.setAutoconf("1".equals(value));
          break;
        case MTU:
          try {
            // Decimal parse of the trimmed value, so " 1280 " gives 1280. A non-number such as
            // "auto" is logged, and any MTU already set stays in place.
            Integer mtuValue = Integer.valueOf(value);
            ipv6Config.setMtu(mtuValue);
          } catch (NumberFormatException nfe) {
             LOG.warn(IGNORE_CONFIGKEY_MSG, new Object[] {logPrefix, key, "not a number"});
          }
          break;
        // Other keys are ignored without logging.
        default:
          break;
      }
    }
	  
	}
	
	/**
	 * Applies the Dns Config Map entries to the dnsConfig
	 *
	 * @param dnsConfig
	 * @param configMap
	 */
	protected void applyDnsConfig(DnsConfig dnsConfig,
			Map<DnsConfigKey, Collection<String>> configMap) {
		// configMap must be non-null here; unlike the IPv6 and global helpers, this method has no
		// null guard before iterating.
		for (Map.Entry<DnsConfigKey, Collection<String>> configEntry : configMap
				.entrySet()) {
			DnsConfigKey configKey = configEntry.getKey();
			Collection<String> configValues = configEntry.getValue();
			if ((configValues == null) || (configValues.isEmpty())) {
				LOG.warn(IGNORE_CONFIGKEY_MSG, new Object[] { "resolv.conf",
						configKey, MISSING_VALUE });
				continue;
			}
			switch (configKey) {
			case DOMAIN:
				// setLocalDomain is called once for each non-blank value, in the collection's
				// order.
				for (String domain : configValues) {
					if ((domain != null) && (!domain.trim().isEmpty())) {
						dnsConfig.setLocalDomain(domain);
					}
				}
				break;
			case NAMESERVER:
				for (String entry : configValues) {
					try {
						if ((entry != null) && (!entry.trim().isEmpty())) {
							// getByName parses IP literals directly but may do a DNS lookup for a
							// hostname. An unresolvable entry is logged and skipped without
							// affecting the other nameservers.
							InetAddress nsIp = InetAddress.getByName(entry);
							dnsConfig.addNameServer(nsIp);
						}
					} catch (UnknownHostException e) {
						LOG.warn(IGNORE_ADDR_MSG, new Object[] {"resolv.conf",
								configKey, entry, INVALID_ADDRESS });

					}
				}
				break;
			case OPTIONS:
				for (String options : configValues) {
					// The check is isEmpty rather than trim, so a whitespace-only string still
					// reaches DnsOption.fromOptionsString.
					if ((options != null) && (!options.isEmpty())) {
						DnsOption[] dnsOptions = DnsOption
								.fromOptionsString(options);
						dnsConfig.setDnsOptions(dnsOptions);
					}
				}
				break;
			case SEARCH:
				for (String searchPath : configValues) {
					if ((searchPath != null) && (!searchPath.isEmpty())) {
						// The split is on single spaces or tabs, so "a.com  b.com" with two spaces
						// gives ["a.com", "", "b.com"].
						String[] domainSearches = searchPath.split("[ \t]");
						dnsConfig.setDomainSearchPath(domainSearches);
					}
				}
				break;
			case SORTLIST:
				for (String value : configValues) {
					if ((value != null) && (!value.isEmpty())) {
						String[] sortlistElements = value.split("[ \t]");
						List<SortListEntry> sortlistEntries = new ArrayList<SortListEntry>();
						for (String sortentry : sortlistElements) {
							// Element 0 is the address. A netmask is read only when there are
							// exactly two parts; with three or more parts it stays null.
							String[] addresses = sortentry.split("/");
							InetAddress address = null;
							try {
								address = InetAddress.getByName(addresses[0]);
							} catch (UnknownHostException e) {
								LOG.warn(IGNORE_ADDR_MSG, new Object[] {
										"resolv.conf", configKey, addresses[0],
										INVALID_ADDRESS });
								// A bad address or netmask drops only that element, and the rest
								// of the sortlist is still built.
								continue;
							}
							InetAddress netmask = null;
							if (addresses.length == 2) {
								try {
									netmask = InetAddress
											.getByName(addresses[1]);
								} catch (UnknownHostException e) {
									LOG.warn(IGNORE_ADDR_MSG, new Object[] {
											"resolv.conf", configKey,
											addresses[1], INVALID_ADDRESS });
									continue;
								}
							}
							try {
								SortListEntry entry = new SortListEntry(
										address, netmask);
								sortlistEntries.add(entry);
							} catch (IllegalArgumentException iae) {
								LOG.warn(IGNORE_ADDR_MSG, new Object[] {
										"resolv.conf", configKey, sortentry,
										WRONG_IP_VERSION });
							}
						}
						// The list is set even if every element was rejected, which leaves an
						// empty sortlist.
						dnsConfig.setSortList(sortlistEntries);
					}
				}
				break;
			// Keys that have no case above are logged as unsupported and otherwise ignored.
			default:
				LOG.warn(IGNORE_CONFIGKEY_MSG, new Object[] { "resolv.conf",
						configKey, UNSUPPORTED });
				break;

			}
		}
	}

	/**
	 * Reads the DNS configuration from the DNS configuration file
	 *
	 * @return
	 */
	protected DnsConfig readDnsConfiguration()
			throws ConfigurationParsingException {
		DnsConfig dnsConfig = new DnsConfig();
		DnsScriptParser dnsParser = new DnsScriptParser(dnsConfigFile);
		// Exceptions from the parser propagate, and the whole map is applied to a fresh DnsConfig.
		Map<DnsConfigKey, Collection<String>> configMap = dnsParser.parse();
		applyDnsConfig(dnsConfig, configMap);
		return dnsConfig;
	}

	/**
	 * Reads the DHClient configuration.
	 *
	 * @return The DHClient configuration read from the configured file, or an
	 *         empty one if that file does not exist.
	 */
	protected DhClientConfig readDhClientConfiguration()
			throws ConfigurationParsingException {
		// A missing dhclient file gives an empty configuration, whereas a missing host table file
		// makes FileReader throw and readHostTable fail.
		if (!dhClientConfigFile.exists()) {
			// an empty DhClientConfiguration
			return new DhClientConfig();
		}
		DhClientConfigParser parser = new DhClientConfigParser("dhclient.conf",
				dhClientConfigFile);
		return parser.parse();
	}

	/**
	 * Reads the contents of the host table file and builds the list of
	 * HostTableEntries
	 *
	 * @return The host table file as a list of HostTableEntries
	 * @see HostTableEntry
	 */
	protected Collection<HostTableEntry> readHostTable()
			throws ConfigurationParsingException {
		List<HostTableEntry> table = new ArrayList<HostTableEntry>();
		// try-with-resources closes the reader; any IOException, including a missing file, is
		// turned into ConfigurationParsingException below.
		try (LineNumberReader reader = new LineNumberReader(new FileReader(
				hostTableFile))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// ignore empty lines and lines starting with #
				if ((line.trim().length() == 0) || (line.trim().startsWith("#"))) {
					continue;
				}

				StringTokenizer st = new StringTokenizer(line, " \t");
				String hostAddressToken = st.nextToken();
				try {
					InetAddress hostAddress = InetAddress
							.getByName(hostAddressToken);
					// A line with an address but no hostname is logged and left out of the table.
					if (st.hasMoreTokens()) {
						String fqdn = st.nextToken();
						HostTableEntry entry = new HostTableEntry(hostAddress,
								fqdn);
						// add the possible aliases the FQDN
						while (st.hasMoreTokens()) {
							entry.addAlias(st.nextToken());
						}
						table.add(entry);
					} else {
						LOG.warn(IGNORE_ADDR_MSG, new Object[] { "hosts",
								"hosts entry", hostAddressToken,
								"missing hostname" });
					}
				} catch (UnknownHostException e) {
					// An unparsable address skips the whole line, and reading goes on with the
					// next one.
					LOG.warn(IGNORE_ADDR_MSG, new Object[] { "hosts",
							"hosts entry", hostAddressToken,
							INVALID_ADDRESS });
				}
			}
		} catch (IOException e) {
			String msg = "Failed to parse host table";
			LOG.error(msg, e);
			throw new ConfigurationParsingException(msg, e);
		}
		return table;
	}

	/**
	 * Maps global network keys onto the configuration; a null config or a null or empty map does
	 * nothing.
	 */
	protected void applyGlobalConfig(C config,
			Map<GlobalConfigKey, String> configMap) {
		if ((config == null) || (configMap == null) || (configMap.isEmpty())) {
			return;
		}
		for (Map.Entry<GlobalConfigKey, String> configEntry : configMap
				.entrySet()) {
			switch (configEntry.getKey()) {
			case HOSTNAME:
				if ((configEntry.getValue() != null)
						&& (!configEntry.getValue().trim().isEmpty())) {
					// The value is split at the first dot: "rpp01.corp.example.com" gives hostname
					// "rpp01" and domain "corp.example.com". Without a dot only the hostname is
					// set, and the domain keeps its earlier value.
					int breakPoint = configEntry.getValue().indexOf('.');
					if (breakPoint == -1) {
						// no domain name
						config.setHostname(configEntry.getValue());
					} else {
						// The blank check trims, but the split uses the untrimmed value, so
						// leading or trailing spaces end up in the stored hostname or domain.
						String hostname = configEntry.getValue().substring(0,
								breakPoint);
						String domain = configEntry.getValue().substring(
								breakPoint + 1);
						config.setHostname(hostname);
						config.setDomain(domain);
					}
				} else {
					LOG.error("[{}] Ignoring missing value for {}",
							"global", configEntry.getKey());
				}
				break;

			case GATEWAY:
				if ((configEntry.getValue() != null)
						&& (!configEntry.getValue().trim().isEmpty())) {
					try {
						// Same resolution as the nameservers: literals are parsed directly, while
						// names may trigger a lookup. On failure the gateway is logged and left
						// unset.
						InetAddress gwyAddress = InetAddress
								.getByName(configEntry.getValue());
						config.setDefaultGatewayAddress(gwyAddress);
					} catch (UnknownHostException e) {
						LOG.error(IGNORE_ADDR_MSG, new Object[] {
								"global", configEntry.getKey(),
								configEntry.getValue(), INVALID_ADDRESS });
					}
				} else {
					LOG.error(IGNORE_ADDR_MSG, new Object[] {
							"global", configEntry.getKey(),
							configEntry.getValue(), MISSING_VALUE });
				}
				break;
			case GATEWAYDEV:
				if ((configEntry.getValue() != null)
						&& (!configEntry.getValue().trim().isEmpty())) {
					config.setDefaultGatewayDevice(configEntry.getValue());
				} else {
					LOG.error(IGNORE_ADDR_MSG, new Object[] {
							"global", configEntry.getKey(),
							configEntry.getValue(), MISSING_VALUE });
				}
				break;
			case IPV6_DEFAULTGW:
				if ((configEntry.getValue() != null)
						&& (!configEntry.getValue().trim().isEmpty())) {
					try {
						InetAddress gwyAddress = InetAddress
								.getByName(configEntry.getValue());
						config.setDefaultGatewayAddressIpv6(gwyAddress);
					} catch (UnknownHostException e) {
						LOG.error(IGNORE_ADDR_MSG, new Object[] {
								"global", configEntry.getKey(),
								configEntry.getValue(), INVALID_ADDRESS });
					}
				} else {
					LOG.error(IGNORE_ADDR_MSG, new Object[] {
							"global", configEntry.getKey(),
							configEntry.getValue(), MISSING_VALUE });
				}
				break;
			// Recognized but unused, so it is skipped without the unsupported-key log that the
			// default case writes.
			case NETWORKING:
				/** nothing to do */
			  break;
			case NETWORKING_IPV4:
			  // Only the exact lowercase "yes" enables it; "YES", "no" or a null value all give
			  // false.
			  config.setIpv4Networking("yes".equals(configEntry.getValue()));
        break;
			case NETWORKING_IPV6:
			  // The same exact "yes" rule as NETWORKING_IPV4, applied to the IPv6 flag.
			  config.setIpv6Networking("yes".equals(configEntry.getValue()));
        break;
			case NM_BOND_VLAN_ENABLED:
				/** nothing to do */
				break;

			// Any other key is logged at error level and ignored; the remaining entries are still
			// applied.
			default:
				LOG.error(IGNORE_CONFIGKEY_MSG, new Object[] {
						"global", configEntry.getKey(), UNSUPPORTED });
				break;
			}
		}
	}

}
