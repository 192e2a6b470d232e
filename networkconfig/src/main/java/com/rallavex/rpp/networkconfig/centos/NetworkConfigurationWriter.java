package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.HostTableEntry;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dns.DnsConfig;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationSaveException;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.File;
import java.util.Collection;

/**
 * This interface describes writing the IPv4 and IPv6 network configuration, the DHCP and DNS client information,
 * the LAN security settings and the host table. Additionally it provides the root directory the configuration is
 * written to.
 */
public interface NetworkConfigurationWriter {

	/**
	 * Write the global network settings, including IP routing rules and routes.
	 *
	 * @param config
	 *            the network config data to write.
	 * @throws ConfigurationSaveException
	 *             if the data cannot be written to the file system.
	 */
	public void writeGlobal(PlcmNetworkConfig config) throws ConfigurationSaveException;

	/**
	 * Write the global network settings, including IP routing rules and routes.
	 *
	 * @param config
	 *            the network config data to write.
	 * @param headerComment
	 *            the comment written at the top of the file.
	 * @throws ConfigurationSaveException
	 *             if the data cannot be written to the file system.
	 */
	public void writeGlobal(final PlcmNetworkConfig config, String headerComment) throws ConfigurationSaveException;

	/**
	 * Write the DHCP client configuration.
	 *
	 * @param config
	 *            the DHCP configuration to write to the file.
	 * @throws ConfigurationSaveException
	 *             if the data cannot be written to the file system.
	 */
	public void writeDhClient(DhClientConfig config) throws ConfigurationSaveException;

	/**
	 * Write the DHCP client configuration.
	 *
	 * @param config
	 *            the DHCP configuration to write to the file.
	 * @param headerComment
	 *            the comment written at the top of the file.
	 * @throws ConfigurationSaveException
	 *             if the data cannot be written to the file system.
	 */
	public void writeDhClient(DhClientConfig config, String headerComment) throws ConfigurationSaveException;

	/**
	 * Write the DNS configuration.
	 *
	 * @param config
	 *            the DNS configuration to write to the file.
	 * @throws ConfigurationSaveException
	 *             if the data cannot be written to the file system.
	 */
	public void writeDns(DnsConfig config) throws ConfigurationSaveException;

	/**
	 * Write the DNS configuration.
	 *
	 * @param config
	 *            the DNS configuration to write to the file.
	 * @param headerComment
	 *            the comment written at the top of the file.
	 * @throws ConfigurationSaveException
	 *             if the data cannot be written to the file system.
	 */
	public void writeDns(DnsConfig config, String headerComment) throws ConfigurationSaveException;

	/**
	 * Write the LAN security settings of the network device.
	 *
	 * @param config
	 *            the <tt>LanSecurityConfig</tt> instance to write.
	 * @param deviceName
	 *            the device to which the <tt>LanSecurityConfig</tt> instance belongs to.
	 * @throws ConfigurationSaveException
	 *             in the case of any I/O related errors that caused an abort of the write operation.
	 *
	 */
	public void writeLanSecurity(LanSecurityConfig config, final String deviceName) throws ConfigurationSaveException;

	/**
	 * Write the LAN security settings of the network device.
	 *
	 * @param config
	 *            the <tt>LanSecurityConfig</tt> instance to write.
	 * @param deviceName
	 *            the device to which the <tt>LanSecurityConfig</tt> instance belongs to
	 * @param headerComment
	 *            the comment written at the top of the file.
	 * @throws ConfigurationSaveException
	 *             in case of an multitude of possible exceptions that cause the write operation to fail.
	 *
	 */
	public void writeLanSecurity(LanSecurityConfig config, final String deviceName, String headerComment)
			throws ConfigurationSaveException;

	/**
	 * Write the network interface configuration.
	 *
	 * @param interfaces
	 *            the list of interfaces and their data to write.
	 * @throws ConfigurationSaveException
	 *             if the data cannot be written to the file system.
	 */
	public void writeInterfaces(Collection<TypedNetworkInterface> interfaces) throws ConfigurationSaveException;

	/**
	 * Write the network interface configuration.
	 *
	 * @param interfaces
	 *            the list of interfaces and their data to write.
	 * @param headerComment
	 *            the comment written at the top of the file.
	 * @throws ConfigurationSaveException
	 *             if the data cannot be written to the file system.
	 */
	public void writeInterfaces(Collection<TypedNetworkInterface> interfaces, String headerComment)
			throws ConfigurationSaveException;

	/**
	 * Write the given {@code HostTableEntry} instances to the host table.
	 *
	 * @param entries
	 *            a list of host table entries
	 * @throws ConfigurationSaveException
	 *             if an error occurs while writing to the file system.
	 */
	public void writeHosts(Collection<HostTableEntry> entries) throws ConfigurationSaveException;

	/**
	 * Write the given {@code HostTableEntry} instances to the host table.
	 *
	 * @param entries
	 *            a list of host table entries
	 * @param headerComment
	 *            the comment written at the top of the file.
	 * @throws ConfigurationSaveException
	 *             if an error occurs while writing to the file system.
	 */
	public void writeHosts(Collection<HostTableEntry> entries, String headerComment) throws ConfigurationSaveException;

	/**
	 * Return a {@code File} instance pointing to the root directory of this <tt>NetworkConfigurationWriter</tt>
	 * instance.
	 *
	 * @return a file instance pointing to the root directory.
	 */
	public File getRootDir();
}
