/*
 * Builds a network configuration from saved CentOS-style network scripts in networkScriptsDir.
 * getInterfaces creates an Ethernet interface for each hardware interface, a bond for each bonding
 * name, and a loopback only if ifcfg-lo exists. For each one it fills addresses from its ifcfg
 * file, then appends routes from the route-/route6- files and rules from the rule-/rule6- files.
 * Sub-interfaces found by networkInfoProvider are read the same way and attached to their parent.
 * Global settings come from globalConfigFile, and the IPv6 kernel settings come from sysctl, read
 * once for the 'all' type and once for 'default'.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.Ipv6KernelConfig;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.ip.route.RouteScriptParser;
import com.rallavex.rpp.networkconfig.centos.ip.rule.RuleScriptParser;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.LoopbackInterface;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SavedNetworkConfigurationReader extends
		AbstractNetworkConfigurationReader<PlcmNetworkConfig>{

	private static final Logger LOG = LoggerFactory
			.getLogger(SavedNetworkConfigurationReader.class);

	/**
	 * Joins a source name and a sysctl config type into a log prefix; for example, "global" and
	 * "all" give "global:all".
	 */
	private static final String LOG_PREFIX_FMT = "%s:%s";

	/**
	 * Parses the given ifcfg file into a key map, copies it onto the bond, then rewrites its
	 * addresses with toCidr; routes and rules are loaded by the caller, not here.
	 */
	protected void populateInterface(BondInterface iface, File scriptFile)
			throws ConfigurationParsingException {

		IfcfgScriptParser parser = new IfcfgScriptParser(
				iface.getDeviceName(), scriptFile);

		Map<InterfaceConfigKey, Object> configMap = parser.parse();

		InterfaceConfigHelper.applyConfig(iface, configMap);

		InterfaceConfigHelper.toCidr(iface);
	}

	@Override
	public void populateInterface(BondInterface iface)
			throws ConfigurationParsingException {

		// matches() needs the whole name to fit, so "bond0" passes, while "bond" or "bond0.1"
		// stops here with only a warning, leaving the bond and its sub-interfaces unfilled.
		if (!iface.getDeviceName().matches("bond[0-9]+")) { //$NON-NLS-1$
			LOG.warn("Interface name is not consistent with bonding interface name pattern."); //$NON-NLS-1$
			return;
		}

		String scriptName = "ifcfg-" + iface.getDeviceName();
		File scriptFile = new File(networkScriptsDir, scriptName);
		
		populateInterface(iface, scriptFile);
		
		/*
		 *  parse sub interface scripts
		 */
		for (String subDeviceName : networkInfoProvider
				.getSubInterfaceNames(iface.getDeviceName())) {

			// Each sub-interface name from the provider maps to its own ifcfg file;
			// populateInterface(SubInterface, File) also loads that sub-interface's route and rule
			// files.
			String subIfaceScriptName = "ifcfg-" + subDeviceName;
			File subFile = new File(networkScriptsDir, subIfaceScriptName);

			SubInterface sface = new SubInterface(subDeviceName);
			populateInterface(sface, subFile);
			
			// The sub-interface is attached only after it has been filled, so a parse failure
			// throws before a partial child is added.
			iface.addSubInterface(sface);
		}
	}

	@Override
	public void populateInterface(EthernetInterface iface)
			throws ConfigurationParsingException {
		
		String scriptName = "ifcfg-" + iface.getDeviceName();
		File scriptFile = new File(networkScriptsDir, scriptName);
		
		populateInterface(iface, scriptFile);
		
		/*
		 *  parse sub interface scripts
		 */
		for (String subDeviceName : networkInfoProvider
				.getSubInterfaceNames(iface.getDeviceName())) {

			String subIfaceScriptName = "ifcfg-" + subDeviceName;
			File subFile = new File(networkScriptsDir, subIfaceScriptName);

			SubInterface sface = new SubInterface(subDeviceName);
			populateInterface(sface, subFile);

			iface.addSubInterface(sface);
		}
		
		// Runs last, after the address config; getInterfaces has already set the enabled flag on
		// this config before the call.
		populateLanSecuritySettings(iface.getLanSecurityConfig(), iface.getDeviceName());
	}
	
	@Override
	public void populateInterface(LoopbackInterface iface)
			throws ConfigurationParsingException {
		
		String scriptName = "ifcfg-" + iface.getDeviceName();
		File scriptFile = new File(networkScriptsDir, scriptName);
		
		populateInterface(iface, scriptFile);
		
		/*
		 *  parse sub interface scripts
		 */
		for (String subDeviceName : networkInfoProvider
				.getSubInterfaceNames(iface.getDeviceName())) {

			// Same sub-interface handling as for Ethernet and bond parents.
			File subFile = new File(networkScriptsDir, "ifcfg-" + subDeviceName);

			SubInterface sface = new SubInterface(subDeviceName);
			populateInterface(sface, subFile);

			iface.addSubInterface(sface);
		}
	}

	public void populateInterface(EthernetInterface iface, File scriptFile) throws ConfigurationParsingException {

		// A missing ifcfg file is not an error: the interface keeps its defaults, and
		// sub-interfaces and LAN security are still processed by the caller.
		if (!scriptFile.exists()) {
			LOG.warn("Missing interface configuration script: {}", scriptFile.getAbsolutePath()); //$NON-NLS-1$
			return;
		}
		
		IfcfgScriptParser parser = new IfcfgScriptParser(
				iface.getDeviceName(), scriptFile);

		Map<InterfaceConfigKey, Object> configMap = parser.parse();

		InterfaceConfigHelper.applyConfig(iface, configMap);

		InterfaceConfigHelper.toCidr(iface);
	}
	
	/**
	 * Unlike the Ethernet, bond and sub-interface variants, this one applies the map without the
	 * toCidr step.
	 */
	protected void populateInterface(LoopbackInterface iface, File scriptFile) throws ConfigurationParsingException {
		
		IfcfgScriptParser parser = new IfcfgScriptParser(
				iface.getDeviceName(), scriptFile);

		Map<InterfaceConfigKey, Object> configMap = parser.parse();

		InterfaceConfigHelper.applyConfig(iface, configMap);
	}

	@Override
	public void populateInterface(SubInterface iface)
			throws ConfigurationParsingException {
		
		String scriptName = "ifcfg-" + iface.getDeviceName();
		File scriptFile = new File(networkScriptsDir, scriptName);
		
		populateInterface(iface, scriptFile);
	}
	
	/**
	 * Sub-interfaces load their own routes and rules here, because getInterfaces only does this
	 * for top-level interfaces.
	 */
	protected void populateInterface(SubInterface iface, File scriptFile) throws ConfigurationParsingException {
		
		IfcfgScriptParser parser = new IfcfgScriptParser(
				iface.getDeviceName(), scriptFile);

		Map<InterfaceConfigKey, Object> configMap = parser.parse();

		InterfaceConfigHelper.applyConfig(iface, configMap);

		InterfaceConfigHelper.toCidr(iface);
		
		populateStaticRoutes(iface);
		populateStaticRules(iface);
	}
	
	/**
	 * IPv4 then IPv6 files go into the same route list, so the IPv4 routes come first.
	 */
	protected void populateStaticRoutes(AbstractNetworkInterface iface)
			throws ConfigurationParsingException {
		
		String scriptName = "route-" + iface.getDeviceName();
		File scriptFile = new File(networkScriptsDir, scriptName);
		
		populateStaticRoutes(iface, scriptFile);
		
		scriptName = "route6-" + iface.getDeviceName();
		scriptFile = new File(networkScriptsDir, scriptName);
		
		populateStaticRoutes(iface, scriptFile);
		
		LOG.trace("Loaded {} routes for {}", iface.getStaticRoutes().size(), iface.getDeviceName()); //$NON-NLS-1$
	}
	
	/**
	 * Appends to a copy of the existing routes rather than replacing them; for example, 2 routes
	 * in route-eth0 plus 1 in route6-eth0 leave 3. Calling it twice for the same file would add
	 * that file's routes twice.
	 */
	protected void populateStaticRoutes(AbstractNetworkInterface iface, File scriptFile) throws ConfigurationParsingException {
		
		RouteScriptParser parser = new RouteScriptParser(iface.getDeviceName(), scriptFile);
		
		List<NetworkRoute> routes = new ArrayList<NetworkRoute>(iface.getStaticRoutes());
		
		routes.addAll(parser.parse());
		
		iface.setStaticRoutes(routes);
	}
	
	/**
	 * Same two-file order as routes: rule- then rule6-, both appended to one list.
	 */
	protected void populateStaticRules(AbstractNetworkInterface iface) throws ConfigurationParsingException {
		String scriptName = "rule-" + iface.getDeviceName();
		File scriptFile = new File(networkScriptsDir, scriptName);
		
		populateStaticRules(iface, scriptFile);
		
		scriptName = "rule6-" + iface.getDeviceName();
		scriptFile = new File(networkScriptsDir, scriptName);
		
		populateStaticRules(iface, scriptFile);
		
		LOG.trace("Loaded {} routing rules for {}", iface.getStaticRules().size(), iface.getDeviceName()); //$NON-NLS-1$
	}
	
	protected void populateStaticRules(AbstractNetworkInterface iface, File scriptFile) throws ConfigurationParsingException {
	
		RuleScriptParser parser = new RuleScriptParser(iface.getDeviceName(), scriptFile);
		
		// Copies and appends for the same reason as routes, so earlier rules are kept.
		List<RoutingRule> rules = new ArrayList<RoutingRule>(iface.getStaticRules());
		
		rules.addAll(parser.parse());
		
		iface.setStaticRules(rules);		
	}
	
	@Override
	protected void populateGlobalSettings(PlcmNetworkConfig config)
			throws ConfigurationParsingException {
		// Reads the global script first, then overlays the IPv6 kernel settings read from sysctl.
		populateGlobalSettings(config, globalConfigFile);
		readIpv6KernelConfig(config);
	}
	
	
	public void populateGlobalSettings(PlcmNetworkConfig config, File scriptFile) throws ConfigurationParsingException {
		
		GlobalSettingsParser parser = new GlobalSettingsParser(scriptFile);
		
		Map<GlobalConfigKey, String> configMap = parser.parse();
		
		applyGlobalConfig(config, configMap);
	}	

	@Override
	public Set<TypedNetworkInterface> getInterfaces() throws ConfigurationParsingException {
		
		// A HashSet, so interfaces that compare equal collapse into one entry.
		Set<TypedNetworkInterface> ifaces = new HashSet<TypedNetworkInterface>();
		
		// Checked once and the same flag is applied to every Ethernet interface.
		boolean supplicantEnabled = isSupplicantServiceEnabled();
		
		for (Map.Entry<String, String> entry : networkInfoProvider.getHardwareNetworkInterfaceMap().entrySet()) {
			
			EthernetInterface iface = new EthernetInterface(entry.getKey(), entry.getValue());
			ifaces.add(iface);
			// Set before populateInterface so that populateLanSecuritySettings, which runs at its
			// end, sees the flag.
			iface.getLanSecurityConfig().setEnabled(supplicantEnabled);
			// The order is addresses, then routes, then rules; sub-interface routes are loaded
			// inside populateInterface.
			populateInterface(iface);
			populateStaticRoutes(iface);
			populateStaticRules(iface);
		}
		
		for (String bondName : networkInfoProvider.getChannelBondingNetworkInterfaceNames()) {
			
			// Strips "bond" to get the number, so "bond3" becomes 3; a name that leaves non-digits
			// behind makes Integer.valueOf throw NumberFormatException.
			Integer bondNum = Integer.valueOf(bondName.replace("bond", "")); //$NON-NLS-1$//$NON-NLS-2$
			
			BondInterface iface = new BondInterface(bondNum);
			ifaces.add(iface);
			populateInterface(iface);
			populateStaticRoutes(iface);
			populateStaticRules(iface);
		}
		
		// The loopback is included only if its script exists, whereas a missing Ethernet script is
		// just warned about.
		File loopbackScript = new File(networkScriptsDir, "ifcfg-lo");
		
		if (loopbackScript.exists()) {
		
			LoopbackInterface loopback = new LoopbackInterface();
			
			ifaces.add(loopback);
			populateInterface(loopback);
			populateStaticRoutes(loopback);
			populateStaticRules(loopback);
		}
		
		return ifaces;
	}

	/**
	 * This reader keeps no per-interface IPv6 kernel settings; only the global 'all' and 'default'
	 * sets are read.
	 */
	@Override
	protected void readIpv6KernelConfig(EthernetInterface iface) {
		// nothing to do here
	}

	@Override
	protected void readIpv6KernelConfig(PlcmNetworkConfig config) throws ConfigurationParsingException {

		// read the 'all' config type first
		SysCtlIpv6KernelConfigParser parser = new SysCtlIpv6KernelConfigParser("global", sysCtlConfigFile); //$NON-NLS-1$
		// Gives "global:all" for log messages from this pass.
		String logPrefix = String.format(LOG_PREFIX_FMT, "global", SysCtlIpv6KernelConfigParser.CONFIG_TYPE_ALL); //$NON-NLS-1$
		// Limits key matching to the 'all' type, so this pass collects only those sysctl entries.
		parser.setActiveConfigTypes(SysCtlIpv6KernelConfigParser.CONFIG_TYPE_ALL);
		
		Map<Ipv6KernelConfigKey, String> configMap = parser.parse();
		Ipv6KernelConfig ipv6KernelConfig = new Ipv6KernelConfig();

		applyIpv6KernelConfig(logPrefix, ipv6KernelConfig, configMap);

		config.setIpv6KernelAll(ipv6KernelConfig);		
		
		// now read the 'default' config type
		logPrefix = String.format(LOG_PREFIX_FMT, "global", SysCtlIpv6KernelConfigParser.CONFIG_TYPE_DEFAULT); //$NON-NLS-1$
		parser.setActiveConfigTypes(SysCtlIpv6KernelConfigParser.CONFIG_TYPE_DEFAULT);
		
		// Parses the same file again with only 'default' active, and uses a fresh Ipv6KernelConfig
		// so the two sets stay separate.
		configMap = parser.parse();
		ipv6KernelConfig = new Ipv6KernelConfig();

		applyIpv6KernelConfig(logPrefix, ipv6KernelConfig, configMap);

		config.setIpv6KernelDefault(ipv6KernelConfig);
	}

	@Override
	protected PlcmNetworkConfig newConfig(Set<TypedNetworkInterface> deviceInterfaces) {
		// Wraps the interfaces gathered by getInterfaces in the concrete config type.
		return new PlcmNetworkConfig(deviceInterfaces);
	}
}
