package com.rallavex.rpp.networkconfig;

import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Tells the readers and services which network interfaces a host has and which address families
 * are enabled on it.
 */
public interface NetworkInfoProvider {

    /**
     * @return the device names of the hardware (Ethernet) interfaces
     */
    Set<String> getHardwareNetworkInterfaceNames();

    /**
     * @return the hardware interfaces, device name to hardware address
     */
    Map<String, String> getHardwareNetworkInterfaceMap();

    /**
     * @return the device names of the channel bonding interfaces, e.g. bond0
     */
    Set<String> getChannelBondingNetworkInterfaceNames();

    /**
     * @param deviceName the parent device, e.g. eth0
     * @return the device names of its sub-interfaces, e.g. eth0.5
     */
    Set<String> getSubInterfaceNames(String deviceName);

    /**
     * @return the address families whose networking is enabled
     * @throws ConfigurationParsingException if the global settings cannot be read
     */
    Collection<IpFamily> getEnabledFamilies() throws ConfigurationParsingException;
}
