/*
 * A changeable holder for a whole host configuration. The interfaces sit in a set copied when the
 * object is built, the host table in an insertion-ordered set, route tables and rules in
 * append-only lists, and everything else in fields that may be null. The Ethernet and bond views
 * are built by filtering the interface set on each call. Most getters hand out the stored
 * collections themselves, so callers edit the configuration in place; the example clears
 * sub-interfaces this way before saving.
 */
package com.rallavex.rpp.networkconfig;

import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dns.DnsConfig;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.RouteTable;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The whole network configuration of a host: its interfaces, host table, DNS and dhclient settings,
 * route tables and routing rules, hostname and domain, default gateways, the IPv4/IPv6 networking
 * flags and the IPv6 kernel settings for all and for new interfaces. A null flag or value is unset.
 */
public class PlcmNetworkConfig {

    /**
     * A HashSet, so iteration order is unspecified; getInterfaces returns this set itself, so
     * adding to or removing from it changes the configuration.
     */
    protected final Set<TypedNetworkInterface> networkInterfaces;

    /**
     * A LinkedHashSet keeps the order entries were given and drops any entry equal to one already
     * present, so two identical host lines become one.
     */
    private Set<HostTableEntry> hostTable = new LinkedHashSet<>();
    private DnsConfig dnsConfig;
    private DhClientConfig dhClientConfig;
    /**
     * Neither list has a setter; they only grow through the add methods or through the lists
     * returned by the getters, and no duplicate check is made.
     */
    private final List<RouteTable> routeTables = new ArrayList<>();
    private final List<RoutingRule> routingRules = new ArrayList<>();
    private String hostname;
    private String domain;
    private InetAddress defaultGatewayAddress;
    private String defaultGatewayDevice;
    private InetAddress defaultGatewayAddressIpv6;
    private Boolean ipv4Networking;
    private Boolean ipv6Networking;
    private Ipv6KernelConfig ipv6KernelAll;
    private Ipv6KernelConfig ipv6KernelDefault;

    public PlcmNetworkConfig() {
        this(new HashSet<TypedNetworkInterface>());
    }

    /**
     * The argument is copied, so later changes to the caller's set do not show here; a null
     * argument makes the HashSet constructor throw NullPointerException.
     */
    public PlcmNetworkConfig(Set<TypedNetworkInterface> networkInterfaces) {
        this.networkInterfaces = new HashSet<>(networkInterfaces);
    }

    public Set<TypedNetworkInterface> getInterfaces() {
        return networkInterfaces;
    }

    /**
     * A new list is built on each call, in the interface set's order; adding to it does not add
     * interfaces, while changes to the interface objects themselves do show in the configuration.
     */
    public List<EthernetInterface> getEthernetInterfaces() {
        List<EthernetInterface> result = new ArrayList<>();
        for (TypedNetworkInterface iface : networkInterfaces) {
            if (iface instanceof EthernetInterface) {
                result.add((EthernetInterface) iface);
            }
        }
        return result;
    }

    /**
     * Built the same way as getEthernetInterfaces: a fresh list on each call, holding the same
     * interface objects.
     */
    public List<BondInterface> getBondInterfaces() {
        List<BondInterface> result = new ArrayList<>();
        for (TypedNetworkInterface iface : networkInterfaces) {
            if (iface instanceof BondInterface) {
                result.add((BondInterface) iface);
            }
        }
        return result;
    }

    /**
     * @return the host table as a set, in the order the entries were given
     */
    public Set<HostTableEntry> getHostTable() {
        return hostTable;
    }

    /**
     * Copies the argument into a new LinkedHashSet, keeping its order and dropping duplicates; a
     * null argument throws NullPointerException.
     */
    public void setHostTable(Collection<HostTableEntry> hostTable) {
        this.hostTable = new LinkedHashSet<>(hostTable);
    }

    public DnsConfig getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(DnsConfig dnsConfig) {
        this.dnsConfig = dnsConfig;
    }

    public DhClientConfig getDhClientConfig() {
        return dhClientConfig;
    }

    public void setDhClientConfig(DhClientConfig dhClientConfig) {
        this.dhClientConfig = dhClientConfig;
    }

    /**
     * Returns the stored list itself; the example reads each table's entries from it to search the
     * live routes.
     */
    public List<RouteTable> getRouteTables() {
        return routeTables;
    }

    public void addRouteTable(RouteTable routeTable) {
        routeTables.add(routeTable);
    }

    public List<RoutingRule> getRoutingRules() {
        return routingRules;
    }

    public void addRoutingRule(RoutingRule rule) {
        routingRules.add(rule);
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public InetAddress getDefaultGatewayAddress() {
        return defaultGatewayAddress;
    }

    public void setDefaultGatewayAddress(InetAddress defaultGatewayAddress) {
        this.defaultGatewayAddress = defaultGatewayAddress;
    }

    public String getDefaultGatewayDevice() {
        return defaultGatewayDevice;
    }

    public void setDefaultGatewayDevice(String defaultGatewayDevice) {
        this.defaultGatewayDevice = defaultGatewayDevice;
    }

    public InetAddress getDefaultGatewayAddressIpv6() {
        return defaultGatewayAddressIpv6;
    }

    public void setDefaultGatewayAddressIpv6(InetAddress defaultGatewayAddressIpv6) {
        this.defaultGatewayAddressIpv6 = defaultGatewayAddressIpv6;
    }

    public Boolean getIpv4Networking() {
        return ipv4Networking;
    }

    public void setIpv4Networking(Boolean ipv4Networking) {
        this.ipv4Networking = ipv4Networking;
    }

    public Boolean getIpv6Networking() {
        return ipv6Networking;
    }

    public void setIpv6Networking(Boolean ipv6Networking) {
        this.ipv6Networking = ipv6Networking;
    }

    public Ipv6KernelConfig getIpv6KernelAll() {
        return ipv6KernelAll;
    }

    public void setIpv6KernelAll(Ipv6KernelConfig ipv6KernelAll) {
        this.ipv6KernelAll = ipv6KernelAll;
    }

    public Ipv6KernelConfig getIpv6KernelDefault() {
        return ipv6KernelDefault;
    }

    public void setIpv6KernelDefault(Ipv6KernelConfig ipv6KernelDefault) {
        this.ipv6KernelDefault = ipv6KernelDefault;
    }
}
