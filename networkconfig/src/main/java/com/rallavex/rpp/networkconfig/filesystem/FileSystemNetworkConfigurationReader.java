/*
 * Builds the set of network interfaces from saved configuration files. Each hardware device and
 * each bond name reported by the network info provider becomes an interface, plus a loopback
 * interface when its ifcfg-lo script exists, and the inherited populate steps fill each one. LAN
 * security settings for a device are read from a per-device supplicant file in the directory given
 * to setSupplicantDir; while that field is null, new File resolves the name against the current
 * directory.
 */
package com.rallavex.rpp.networkconfig.filesystem;

import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.SavedNetworkConfigurationReader;
import com.rallavex.rpp.networkconfig.centos.util.SupplicantConfigStreamConsumer;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.LoopbackInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link NetworkConfigurationReader} which uses only the
 * file system as a resource.  Relies primarily on the standard /etc/sysconfig/network-scripts
 * resource.
 */

public class FileSystemNetworkConfigurationReader extends SavedNetworkConfigurationReader {
	private static final Logger LOG = LoggerFactory.getLogger(FileSystemNetworkConfigurationReader.class);
	/**
	 * Directory holding the wired supplicant files; stays null until setSupplicantDir is called.
	 */
	private File supplicantDir;
	

	public void setSupplicantDir(File supplicantDir) {
		this.supplicantDir = supplicantDir;
	}

	
	
	@Override
	protected void populateLanSecuritySettings(LanSecurityConfig config, String deviceName) throws ConfigurationParsingException {
		// For device eth0 this gives wired_supplicant-ieth0.conf.
		String scriptFileName = String.format("%s-i%s.conf", "wired_supplicant", deviceName);
		File scriptFile = new File(supplicantDir, scriptFileName);
		// Security stays enabled only if it already was and the file exists; with no file the
		// method ends here with security disabled.
		config.setEnabled(config.isEnabled() && scriptFile.exists());
		
		if (scriptFile.exists()) {
			String errMsg ="Unable to parse " + scriptFile;
			// Both the stream and the consumer are closed on every exit path, including when
			// parsing throws.
			try (InputStream inputStream = new FileInputStream(scriptFile); SupplicantConfigStreamConsumer consumer = new SupplicantConfigStreamConsumer(inputStream)) {
				LanSecurityConfig parsedConfig = consumer.call();
				// The parsed fields are copied onto the caller's config object rather than
				// replacing it, so the interface keeps its own instance.
				config.setCaCertFile(parsedConfig.getCaCertFile());
				config.setClientCertFile(parsedConfig.getClientCertFile());
				config.setClientKeyFile(parsedConfig.getClientKeyFile());
				config.setClientKeyPassword(parsedConfig.getClientKeyPassword());
				config.setMethod(parsedConfig.getMethod());
				config.setPassword(parsedConfig.getPassword());
				config.setProtocol(parsedConfig.getProtocol());
				config.setUserName(parsedConfig.getUserName());
				
				// A successfully parsed file turns security on even when the earlier check left it
				// disabled, for example because the service flag was false.
				config.setEnabled(true);
			} catch (FileNotFoundException e) {
				// Any failure, whether opening or parsing, is logged and rethrown as
				// ConfigurationParsingException naming the file.
				LOG.error(errMsg, e);
				throw new ConfigurationParsingException(errMsg, e);
			} catch (Exception e) {
				LOG.error(errMsg, e);
				throw new ConfigurationParsingException(errMsg, e);
			}
		}
	}

	@Override
	public boolean isSupplicantServiceEnabled() throws ConfigurationParsingException {
		// Always false, so getInterfaces marks each Ethernet interface's security as disabled
		// before populating it.
		return false;
	}

	@Override
	protected PlcmNetworkConfig newConfig(Set<TypedNetworkInterface> deviceInterfaces) {
		return new FileSystemNetworkConfig(deviceInterfaces);
	}

	@Override
	public Set<TypedNetworkInterface> getInterfaces()
			throws ConfigurationParsingException {
		// A HashSet, so the returned interfaces have no defined order.
		Set<TypedNetworkInterface> ifaces = new HashSet<>();
		
		boolean supplicantEnabled = isSupplicantServiceEnabled();
		
		for (Map.Entry<String, String> entry : networkInfoProvider.getHardwareNetworkInterfaceMap().entrySet()) {
			EthernetInterface iface = new EthernetInterface(entry.getKey());
			ifaces.add(iface);
			// The flag is set before the populate calls run.
			iface.getLanSecurityConfig().setEnabled(supplicantEnabled);
			populateInterface(iface);
			populateStaticRoutes(iface);
			populateStaticRules(iface);
		}
		
		for (String bondName : networkInfoProvider.getChannelBondingNetworkInterfaceNames()) {
			// Removes every occurrence of bond, so bond3 gives 3; a remainder that isn't a decimal
			// integer makes valueOf throw NumberFormatException.
			Integer bondNum = Integer.valueOf(bondName.replace("bond", ""));
			BondInterface iface = new BondInterface(bondNum);
			ifaces.add(iface);
			populateInterface(iface);
			populateStaticRoutes(iface);
			populateStaticRules(iface);
		}
		
		// Loopback is included only when its script exists in the inherited scripts directory.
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
}
