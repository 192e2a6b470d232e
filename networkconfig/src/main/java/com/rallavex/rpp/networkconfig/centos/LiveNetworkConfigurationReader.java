package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.Ipv6KernelConfig;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.NetworkDriverInfo;
import com.rallavex.rpp.networkconfig.NetworkInfoProvider;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.ethtool.EthToolDeviceSettingsCommandParser;
import com.rallavex.rpp.networkconfig.centos.ethtool.EthToolDriverInfoCommandParser;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.addr.IpAddrCommandParser;
import com.rallavex.rpp.networkconfig.centos.ip.addr.IpAddrSelector;
import com.rallavex.rpp.networkconfig.centos.ip.addr.IpAddrSelectorOption;
import com.rallavex.rpp.networkconfig.centos.ip.addr.IpAddrSelectorType;
import com.rallavex.rpp.networkconfig.centos.ip.link.IpLinkCommandParser;
import com.rallavex.rpp.networkconfig.centos.ip.link.IpLinkSelector;
import com.rallavex.rpp.networkconfig.centos.ip.route.IpRouteCommandParser;
import com.rallavex.rpp.networkconfig.centos.ip.route.IpRouteSelector;
import com.rallavex.rpp.networkconfig.centos.ip.route.IpRouteSelectorOption;
import com.rallavex.rpp.networkconfig.centos.ip.route.IpRouteSelectorType;
import com.rallavex.rpp.networkconfig.centos.ip.route.RouteTableNameManager;
import com.rallavex.rpp.networkconfig.centos.ip.rule.IpRuleCommandParser;
import com.rallavex.rpp.networkconfig.centos.ip.rule.IpRuleSelector;
import com.rallavex.rpp.networkconfig.ethtool.EthToolOption;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.LoopbackInterface;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.route.RouteTable;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of <tt>NetworkConfigurationReader</tt> for CentOS Linux.</br>
 * The setters allow injections of <tt>NetworkInfoProvider</tt> and <tt>Map&lt;String, Integer&gt;</tt>, which
 * overwrite the default values.
 *
 * @see NetworkInfoProvider
 */
public class LiveNetworkConfigurationReader extends AbstractNetworkConfigurationReader<PlcmNetworkConfig> {

	private static final Logger LOG = LoggerFactory.getLogger(LiveNetworkConfigurationReader.class);
	// Names of the kernel's IPv6 proc directories
	private static final String IPV6_ALL_DIR_NAME = "all";
	private static final String IPV6_DEFAULT_DIR_NAME = "default";
	// Used for log message prefixes
	private static final String LOG_PREFIX_FMT = "%s:%s";
	// can be overwritten via setter
	protected File ipv6ProcDir = NetworkConfigConstants.IPV6_PROC_DIR;
	private Map<String, Integer> routeTableNameManager;

	/**
	 * Default constructor and the only one.
	 */
	public LiveNetworkConfigurationReader() {
		super();
		// The route table name map defaults to the shared RouteTableNameManager instance, and
		// setRouteTableNameManager replaces it.
		this.routeTableNameManager = RouteTableNameManager.getInstance();
	}

	/**
	 * @param routeTableNameManager the routeTableNameManager to set
	 */
	public void setRouteTableNameManager(final Map<String, Integer> routeTableNameManager) {
		// There is no null check here. A null map makes populateGlobalSettings fail at the first
		// non-empty route table, when "main" is looked up.
		this.routeTableNameManager = routeTableNameManager;
	}
	
	/**
	 * @param ipv6ProcDir the ipv6ProcDir to set
	 */
	public void setIpv6ProcDir(final File ipv6ProcDir) {
		// This base directory holds the global 'all' and 'default' subdirectories and one
		// subdirectory per Ethernet interface, named after its device name.
		this.ipv6ProcDir = ipv6ProcDir;
	}
	
	/**
	 * @param networkInfoProvider the networkInfoProvider to set
	 */
	@Override
	public void setNetworkInfoProvider(final NetworkInfoProvider networkInfoProvider) {
		// This is overridden only to assign the inherited field. The populate methods read the
		// enabled families from it.
		this.networkInfoProvider = networkInfoProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.rallavex.rpp.networkconfig.centos.NetworkConfigurationReader#populateInterface(com.rallavex.rpp.networkconfig.ip.link.SubInterface)
	 */
	@Override
	public void populateInterface(final SubInterface iface) throws ConfigurationParsingException {
		// The same selector is reused for every enabled family, with only its family changed, and
		// a new parser is created per family. With no enabled families the interface gets no
		// addresses.
		IpAddrSelectorOption deviceOption = new IpAddrSelectorOption(IpAddrSelectorType.DEV, iface.getDeviceName());
		IpAddrSelector selector = new IpAddrSelector(IpAction.LIST, deviceOption);
		final Collection<IpFamily> families = networkInfoProvider.getEnabledFamilies();
		IpAddrCommandParser addrParser;
		for (IpFamily family : families) {
			selector.setIpFamily(family);
			addrParser = new IpAddrCommandParser(selector);
			Map<String, List<NetworkAddress>> parsingResult = addrParser.parse();
			// The keys of the parse result are ignored, and every address under every key is added
			// to this interface.
			for (Map.Entry<String, List<NetworkAddress>> entry: parsingResult.entrySet()) {
				for (NetworkAddress address : entry.getValue()) {
					iface.addNetworkAddress(address);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.rallavex.rpp.networkconfig.centos.NetworkConfigurationReader#populateInterface(com.rallavex.rpp.networkconfig.ip.link.BondInterface)
	 */
	@Override
	public void populateInterface(final BondInterface iface) throws ConfigurationParsingException {
		IpAddrSelectorOption deviceOption = new IpAddrSelectorOption(IpAddrSelectorType.DEV, iface.getDeviceName());
		IpAddrSelector selector = new IpAddrSelector(IpAction.LIST, deviceOption);
		final Collection<IpFamily> families = networkInfoProvider.getEnabledFamilies();
		IpAddrCommandParser addrParser;
		for (IpFamily family : families) {
			selector.setIpFamily(family);
			addrParser = new IpAddrCommandParser(selector);
			Map<String, List<NetworkAddress>> parsingResult = addrParser.parse();
			for (Map.Entry<String, List<NetworkAddress>> entry: parsingResult.entrySet()) {
				for (NetworkAddress address : entry.getValue()) {
					iface.addNetworkAddress(address);
				}
			}
		}
		// Sub-interfaces are populated after the bond's own addresses, each through the
		// SubInterface overload.
		for (SubInterface subIface : iface.getSubInterfaces()) {
			populateInterface(subIface);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.rallavex.rpp.networkconfig.centos.NetworkConfigurationReader#populateInterface(com.rallavex.rpp.networkconfig.ip.link.EthernetInterface)
	 */
	@Override
	public void populateInterface(final EthernetInterface iface) throws ConfigurationParsingException {
		// 1. Get the network addresses
		IpAddrSelectorOption deviceOption = new IpAddrSelectorOption(IpAddrSelectorType.DEV, iface.getDeviceName());
		IpAddrSelector selector = new IpAddrSelector(IpAction.LIST, deviceOption);
		final Collection<IpFamily> families = networkInfoProvider.getEnabledFamilies();
		IpAddrCommandParser addrParser;
		for (IpFamily family : families) {
			selector.setIpFamily(family);
			addrParser = new IpAddrCommandParser(selector);
			Map<String, List<NetworkAddress>> parsingResult = addrParser.parse();
			for (Map.Entry<String, List<NetworkAddress>> entry: parsingResult.entrySet()) {
				for (NetworkAddress address : entry.getValue()) {
					iface.addNetworkAddress(address);
				}
			}
		}
		// 2. get the sub-interfaces
		for (SubInterface subIface : iface.getSubInterfaces()) {
			populateInterface(subIface);
		}
		// 3. ethtool settings
		if (sudoFile != null) {
			EthToolDeviceSettingsCommandParser settingsParser =
				new EthToolDeviceSettingsCommandParser(sudoFile, iface.getDeviceName());
			List<EthToolOption<?>> options = settingsParser.parse();
			// Generic arrays cannot be created, so a raw EthToolOption array is the toArray
			// target.
			iface.setEthToolOptions(options.toArray(new EthToolOption[0]));
			EthToolDriverInfoCommandParser driverParser =
				new EthToolDriverInfoCommandParser(sudoFile, iface.getDeviceName());
			NetworkDriverInfo info =  driverParser.parse();
			iface.setDriverInfo(info);
		}
		// 4. IPv6 kernel config
		this.readIpv6KernelConfig(iface);
		// 5. LAN security configuration
		this.populateLanSecuritySettings(iface.getLanSecurityConfig(), iface.getDeviceName());
	}

	/* (non-Javadoc)
	 * @see com.rallavex.rpp.networkconfig.centos.NetworkConfigurationReader#populateInterface(com.rallavex.rpp.networkconfig.ip.link.LoopbackInterface)
	 */
	@Override
	public void populateInterface(final LoopbackInterface iface) throws ConfigurationParsingException {
		IpAddrSelectorOption deviceOption = new IpAddrSelectorOption(IpAddrSelectorType.DEV, iface.getDeviceName());
		IpAddrSelector selector = new IpAddrSelector(IpAction.LIST, deviceOption);
		final Collection<IpFamily> families = networkInfoProvider.getEnabledFamilies();
		IpAddrCommandParser addrParser;
		for (IpFamily family : families) {
			selector.setIpFamily(family);
			addrParser = new IpAddrCommandParser(selector);
			Map<String, List<NetworkAddress>> parsingResult = addrParser.parse();
			for (Map.Entry<String, List<NetworkAddress>> entry: parsingResult.entrySet()) {
				for (NetworkAddress address : entry.getValue()) {
					iface.addNetworkAddress(address);
				}
			}
		}
	}
	
	/**
	 * Parse options that are not specific to a certain interface.<br/>
	 * This list includes:
	 * <ul>
	 * <li>IP routes of the route tables, deriving the default gateway from the "main" routing table.</li>
	 * <li>All routing rules</li>
	 * <li>The hostname and domain</li>
	 * <li>The IPv6 kernel configuration for all/default interfaces</li>
	 * </ul>
	 *
	 * @param config the {@code PlcmNetworkConfig} instance to add the configuration to.
	 * @throws ConfigurationParsingException if an error occurs during parsing.
	 */
	@Override
	protected void populateGlobalSettings(final PlcmNetworkConfig config) throws ConfigurationParsingException {
		// 1. Routes of all route tables
		// Table 0 is left out: "ip route list table 0" lists the routes of every table.
		for (int i = 1; i < 256; i++) {
			// Table ids 1 to 255 are each listed once per enabled family. The routes of all
			// families are merged into one RouteTable, and a table with no routes in any family is
			// not added.
			IpRouteSelector routeSelector = new IpRouteSelector(IpAction.LIST,
					new IpRouteSelectorOption(IpRouteSelectorType.TABLE, Integer.toString(i)));
			List<NetworkRoute> routes = new ArrayList<>();
			for (IpFamily family : networkInfoProvider.getEnabledFamilies()) {
				// The selector is shared and changed in place, and its family is set before the
				// parser takes its command from it.
				routeSelector.setIpFamily(family);
				IpRouteCommandParser routeParser = new IpRouteCommandParser(routeSelector);
				routes.addAll(routeParser.parse());
			}
			if (!routes.isEmpty()) {
				RouteTable table = new RouteTable(i);
				table.setEntries(routes);
				config.addRouteTable(table);
				// take the default gateway from the main routing table
				Integer tableId = table.getTableId();
				// Integer.equals compares the ids by value rather than identity. If the map has no
				// "main" entry, get yields null, equals is false and no default gateway is set.
				if (tableId.equals(routeTableNameManager.get("main"))) {
					for (NetworkRoute route : routes) {
						// Each family's default route sets that family's gateway.
						if (route.isDefault() && route.getIpFamily() == IpFamily.INET6) {
							config.setDefaultGatewayAddressIpv6(route.getHop().getViaAddress());
						} else if (route.isDefault()) {
							config.setDefaultGatewayAddress(route.getHop().getViaAddress());
						}
					}
				}
			}
		}
		// read routing rules for all enabled IP families
		for (IpFamily family : networkInfoProvider.getEnabledFamilies()) {
			IpRuleSelector ruleSelector = new IpRuleSelector(IpAction.LIST);
			ruleSelector.setIpFamily(family);
			IpRuleCommandParser ruleParser = new IpRuleCommandParser(ruleSelector);
			for (RoutingRule routingRule : ruleParser.parse()) {
				// Null entries from the rule parser are skipped rather than added.
				if (routingRule != null) {
					config.addRoutingRule(routingRule);
				}
			}
		}
		// 2. Hostname
		HostnameCommandParser hostnameParser = new HostnameCommandParser();
		String fqdn = null;
		// A hostname failure is only logged. Hostname and domain then stay unset, and the rest of
		// the global settings are still read.
		try {
			fqdn = hostnameParser.parse();
		} catch (ConfigurationParsingException e) {
			LOG.warn("Hostname could not be determined.");
		}
		if (fqdn != null) {
			// The name is split at the first dot: "host.example.com" gives hostname "host" and
			// domain "example.com". Without a dot, no domain is set.
			int breakPoint = fqdn.indexOf('.');
			if (breakPoint == -1) {
				// no domain defined
				config.setHostname(fqdn);
			} else {
				// take substring up to 1st dot
				config.setHostname(fqdn.substring(0, breakPoint));
				// set the rest as domain
				config.setDomain(fqdn.substring(breakPoint + 1));
			}
		}
		// 3. IPv6 kernel configuration
		readIpv6KernelConfig(config);
	}

	/**
	 * Parses the available interfaces and calls {@link #populateInterface(EthernetInterface)} or
	 * {@link #populateInterface(LoopbackInterface)} or {@link #populateInterface(BondInterface)} for every parsed
	 * interface.
	 *
	 * @return a set of {@link TypedNetworkInterface} instances representing the interfaces on the device.
	 * @throws ConfigurationParsingException if the interfaces or one of them could not be parsed.
	 */
	@Override
	public Set<TypedNetworkInterface> getInterfaces() throws ConfigurationParsingException {
		// This is queried once, before the links are parsed; if it throws, no interfaces are read.
		boolean isSupplicantEnabled = isSupplicantServiceEnabled();
		// Interfaces are collected in a HashSet, so equal interfaces collapse into one and the
		// population order is unspecified.
		Set<TypedNetworkInterface> ifaces = new HashSet<>();
		IpLinkCommandParser parser = new IpLinkCommandParser(new IpLinkSelector(IpAction.LIST));
		ifaces.addAll(parser.parse());
		// populate interfaces
		for (TypedNetworkInterface iface : ifaces) {
			// Find the correct implementation to use
			switch (iface.getType()) {
			case Ethernet:
				((EthernetInterface) iface).getLanSecurityConfig().setEnabled(isSupplicantEnabled);
				populateInterface((EthernetInterface) iface);
				break;
			case Bond:
				populateInterface((BondInterface) iface);
				break;
			case Loopback:
				populateInterface((LoopbackInterface) iface);
				break;
			default:
				// other interface types are not populated
				break;
			}
		}
		return ifaces;
	}
	
	/**
	 * Read out all IPv6 kernel configurations for IPv6 'all' and 'default'.
	 *
	 * @param config
	 * 		the {@code PlcmNetworkConfig} instance to add the IPv6 kernel configuration to.
	 * @throws ConfigurationParsingException
	 * 		if parsing fails during processing at least one <code>Ipv6KernelConfigKey</code> for both 'all' and
	 * 		'default' directory.
	 */
	@Override
	protected void readIpv6KernelConfig(final PlcmNetworkConfig config) throws ConfigurationParsingException {
		// ---- read config for IPv6 'all'
		File kernelProcDir = new File(ipv6ProcDir, IPV6_ALL_DIR_NAME);
		// The log prefix is "global:all" here and "global:default" below.
		String logPrefix = String.format(LOG_PREFIX_FMT, "global", kernelProcDir.getName());
		ProcIpv6KernelConfigParser kernelParser = new ProcIpv6KernelConfigParser(logPrefix,
				kernelProcDir);
		// If 'all' fails to parse, the exception leaves both settings unset. If 'default' fails,
		// 'all' has already been stored.
		Map<Ipv6KernelConfigKey, String> valueMap = kernelParser.parse();
		
		Ipv6KernelConfig ipv6Config = new Ipv6KernelConfig();
		this.applyIpv6KernelConfig(logPrefix, ipv6Config, valueMap);

		config.setIpv6KernelAll(ipv6Config);
		
		// ---- read config for IPv6 'default'
		kernelProcDir = new File(ipv6ProcDir, IPV6_DEFAULT_DIR_NAME);
		logPrefix = String.format(LOG_PREFIX_FMT, "global", kernelProcDir.getName());
		kernelParser = new ProcIpv6KernelConfigParser(logPrefix, kernelProcDir);
		valueMap = kernelParser.parse();
		
		ipv6Config = new Ipv6KernelConfig();
		this.applyIpv6KernelConfig(logPrefix, ipv6Config, valueMap);
		
		config.setIpv6KernelDefault(ipv6Config);
	}
	
	/**
	 * Read out all IPv6 kernel configurations for one physical interface. Reads the configurations from the files
	 * located in the interface's directory below <code>ipv6ProcDir</code>.
	 *
	 * @param iface
	 * 		the ethernet interface to read kernel config for.
	 * @throws ConfigurationParsingException
	 * 		if parsing fails for one <code>Ipv6KernelConfigKey</code>.
	 */
	@Override
	protected void readIpv6KernelConfig(final EthernetInterface iface) throws ConfigurationParsingException {
		// set path to this interface's kernel config location
		File kernelProcDir = new File(ipv6ProcDir, iface.getDeviceName());
		// Check if the kernelProcDir exists. A missing directory is only logged, not thrown
		if (kernelProcDir.exists()) {
			// parse the config values
			ProcIpv6KernelConfigParser kernelParser =
				new ProcIpv6KernelConfigParser(iface.getDeviceName(), kernelProcDir);
			// Even though the directory exists, a missing file for any key still throws.
			Map<Ipv6KernelConfigKey, String> valueMap = kernelParser.parse();

			// apply the config values to this interface's config object
			Ipv6KernelConfig ipv6Config = new Ipv6KernelConfig();
			this.applyIpv6KernelConfig(iface.getDeviceName(), ipv6Config, valueMap);

			iface.setIpv6KernelConfig(ipv6Config);
		} else {
			// A missing directory leaves the interface's IPv6 kernel config unset and does not
			// fail the read.
			LOG.error("readIpv6KernelConfigs: kernelprocDir [" + kernelProcDir.getPath()
					+ "] does not exist. Abort reading kernel config.");
		}
	}
	
	/**
	 * Does nothing in this implementation.
	 *
	 * @param config the <code>LanSecurityConfig</code> instance to populate.
	 * @param deviceName unused
	 * @throws ConfigurationParsingException never thrown
	 */
	@Override
	public void populateLanSecuritySettings(final LanSecurityConfig config, final String deviceName)
			throws ConfigurationParsingException {
	}

	@Override
	protected PlcmNetworkConfig newConfig(final Set<TypedNetworkInterface> deviceInterfaces) {
		return new PlcmNetworkConfig(deviceInterfaces);
	}
}
