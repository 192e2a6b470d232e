package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.LoopbackInterface;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;

import java.util.Set;

/**
 * This is the interface description of classes that act as "façade" for network and domain configuration. It abstracts
 * the access from the configuration of the Linux operating system.
 */
public interface NetworkConfigurationReader {

	/**
	 * The main entry method to load all network configuration data. A concrete implementation delegates calls to the
	 * other {@code populate...()} methods.
	 * <p>
	 * Call this method on an object and don't use the other {@code populate..()}.
	 *
	 * @return a filled {@link PlcmNetworkConfig} instance
	 * @throws ConfigurationParsingException
	 *             if the configuration could not be read or parsed.
	 */
	public PlcmNetworkConfig getNetworkConfig() throws ConfigurationParsingException;

	/**
	 * Populate additional informations of the ethernet interface. This includes the network address assigned to the
	 * sub-interfaces and their device names, eth tool settings and driver information.
	 *
	 * @throws ConfigurationParsingException
	 *             if the configuration could not be read or parsed.
	 * @param iface
	 *            the ethernet interface to populate
	 */
	public void populateInterface(EthernetInterface iface) throws ConfigurationParsingException;

	/**
	 * Populate additional informations of the sub-interface. This includes the network addresses assigned to the
	 * sub-interface.
	 *
	 * @throws ConfigurationParsingException
	 *             if the configuration could not be read or is invalid.
	 * @param iface
	 *            the sub-interface to populate
	 */
	public void populateInterface(SubInterface iface) throws ConfigurationParsingException;

	/**
	 * Populate additional informations of the loopback interface. This includes the network addresses assigned to the
	 * loopback interface.
	 *
	 * @param iface network interface to populate
	 * @throws ConfigurationParsingException in case of an error during parsing
	 */
	public void populateInterface(LoopbackInterface iface) throws ConfigurationParsingException;

	/**
	 * Populate additional informations of the bond interface. This includes the network addresses assigned to the
	 * bond interface and its sub-interfaces.
	 *
	 * @param iface network interface to populate
	 * @throws ConfigurationParsingException in case of an error during parsing
	 */
	public void populateInterface(BondInterface iface) throws ConfigurationParsingException;

	/**
	 * Parses the available interfaces and calls {@link #populateInterface(EthernetInterface)} or
	 * {@link #populateInterface(LoopbackInterface)} or {@link #populateInterface(BondInterface)} for every parsed
	 * interface.
	 *
	 * @return a Set of the parsed TypedNetworkInterface-implementations
	 * @throws ConfigurationParsingException
	 *             if the interfaces or one of them could not be parsed.
	 */
	public Set<TypedNetworkInterface> getInterfaces() throws ConfigurationParsingException;

	/**
	 * Checks whether the supplicant service is enabled on the system.
	 *
	 * @return {@code true} if the service is enabled
	 * @throws ConfigurationParsingException
	 *             if the state could not be determined
	 */
	public boolean isSupplicantServiceEnabled() throws ConfigurationParsingException;
	
}
