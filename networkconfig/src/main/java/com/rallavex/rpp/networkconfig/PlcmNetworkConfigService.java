package com.rallavex.rpp.networkconfig;

import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.exceptions.NetworkConfigurationException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads, saves and applies the network configuration of a host.
 */
public interface PlcmNetworkConfigService {

    /** @return the configuration the host runs with now */
    PlcmNetworkConfig getLiveNetworkConfig() throws ConfigurationParsingException;

    /** @return the configuration stored in the configuration files */
    PlcmNetworkConfig getSavedNetworkConfig() throws ConfigurationParsingException;

    /** Saves a whole configuration with the default header comment. */
    void saveNetworkConfig(PlcmNetworkConfig config) throws NetworkConfigurationException;

    /** Saves a whole configuration, each file starting with the given header comment. */
    void saveNetworkConfig(PlcmNetworkConfig config, String headerComment) throws NetworkConfigurationException;

    /** @return the live interface of that name, or null */
    AbstractNetworkInterface getLivePlcmNetworkInterface(String deviceName) throws ConfigurationParsingException;

    /** @return the saved interface of that name, or null */
    AbstractNetworkInterface getSavedPlcmNetworkInterface(String deviceName) throws ConfigurationParsingException;

    /** @return the names of the hardware and bonding interfaces, sorted */
    Set<String> getNetworkInterfaceNames();

    void restartNetworkService() throws NetworkConfigurationException;

    void addLiveRoute(NetworkRoute route) throws NetworkConfigurationException;

    void removeLiveRoute(NetworkRoute route) throws NetworkConfigurationException;

    /** @return route table name to table id */
    Map<String, Integer> getRouteTableNameMap();

    void addRouteTableName(String tableName, int tableId) throws NetworkConfigurationException;

    void addLiveRoutingRule(RoutingRule rule, IpFamily family) throws NetworkConfigurationException;

    void removeLiveRoutingRule(RoutingRule rule, IpFamily family) throws NetworkConfigurationException;

    void startSupplicantService() throws NetworkConfigurationException;

    void restartSupplicantService() throws NetworkConfigurationException;

    void stopSupplicantService() throws NetworkConfigurationException;

    void enableSupplicantService() throws NetworkConfigurationException;

    void disableSupplicantService() throws NetworkConfigurationException;

    /** Saves the hosts file; its manual preserve section is kept. */
    void saveHostTableEntries(List<HostTableEntry> newHostTbl) throws NetworkConfigurationException;

    void saveHostTableEntries(List<HostTableEntry> newHostTbl, String headerComment) throws NetworkConfigurationException;

    void saveDhcLientConfig(DhClientConfig dhClientConfig) throws NetworkConfigurationException;

    void saveDhcLientConfig(DhClientConfig dhClientConfig, String headerComment) throws NetworkConfigurationException;
}
