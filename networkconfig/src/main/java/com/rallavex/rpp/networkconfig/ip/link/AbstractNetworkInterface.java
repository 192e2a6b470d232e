/*
 * Holds the per-interface settings common to every interface kind, together with its addresses,
 * static routes and static rules. Addresses live in an insertion-ordered set, so both getAddresses
 * filters return matches in the order they were first added. The collection getters hand out the
 * live backing collections; the varargs setters for DHCPv6 options and the DNS search path clear
 * and refill them in place, while the route and rule setters replace the list reference.
 * Subclasses add the kind-specific fields and the interface type.
 */
package com.rallavex.rpp.networkconfig.ip.link;

import com.rallavex.rpp.networkconfig.DhcpOptionV6;
import com.rallavex.rpp.networkconfig.NetworkBootProtocol;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A network interface with the settings of an ifcfg script that every kind shares, its addresses
 * and its static routes and rules. Boolean and Integer settings are null while unset.
 * <p>
 * Interfaces are identified by their class and device name only, so they can sit in hash sets
 * while they are being populated.
 */
public abstract class AbstractNetworkInterface {

    /**
     * Final because hashCode and equals are built on it; if it could change, an interface would be
     * lost in any hash set already holding it.
     */
    private final String deviceName;
    /**
     * Uniqueness comes from NetworkAddress.equals, so the same IP with another type, prefix length
     * or order is kept as a separate entry.
     */
    private final Set<NetworkAddress> addresses = new LinkedHashSet<NetworkAddress>();
    /**
     * Not final: setStaticRoutes stores the caller's list itself, so later changes to that list
     * show up here.
     */
    private List<NetworkRoute> staticRoutes = new ArrayList<NetworkRoute>();
    private List<RoutingRule> staticRules = new ArrayList<RoutingRule>();

    private NetworkBootProtocol bootProtocol;
    private Boolean defRoute;
    private String dhcpHostName;
    private Boolean dhcpForIpv6;
    /**
     * EnumSet iterates in enum declaration order, whatever order the options were passed to
     * setDhcpOptionsV6.
     */
    private final Set<DhcpOptionV6> dhcpOptionsV6 = EnumSet.noneOf(DhcpOptionV6.class);
    private String dnsDomain;
    private Boolean ipv6Privacy;
    private Boolean peerDns;
    /**
     * A list, so search domains keep the order given to setDnsSearchPath and duplicates are kept.
     */
    private final List<String> dnsSearchPath = new ArrayList<String>();
    private Boolean ipv4FailureIsFatal;
    private Boolean ipv6AutoConf;
    private Boolean ipv6FailureIsFatal;
    private Integer ipv6Mtu;
    private Boolean ipv6Init;
    private Integer linkDelayTime;
    private String macAddr;
    private Integer mtu;
    private String name;
    private NetworkInterfaceState state;

    /**
     * Only subclasses create interfaces; the device name is stored as given, without any check.
     */
    protected AbstractNetworkInterface(final String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Adding an address equal to one already held leaves the set unchanged, so the first instance,
     * with its scope and flags, stays.
     */
    public void addNetworkAddress(final NetworkAddress address) {
        addresses.add(address);
    }

    /**
     * Removes by equality, so a new NetworkAddress with the same address, prefix length, type and
     * order removes the stored one.
     */
    public void removeNetworkAddress(final NetworkAddress address) {
        addresses.remove(address);
    }

    /**
     * @param types the address types wanted; none selects every address
     * @return the matching addresses in the order they were added
     */
    public List<NetworkAddress> getAddresses(final NetworkAddressType... types) {
        final List<NetworkAddress> result = new ArrayList<NetworkAddress>();
        final List<NetworkAddressType> wanted = Arrays.asList(types);
        for (final NetworkAddress address : addresses) {
            // With no types the wanted list is empty and every address passes;
            // getAddresses(PRIMARY, SECONDARY) skips GATEWAY and DNS entries.
            if (wanted.isEmpty() || wanted.contains(address.getAddressType())) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * @return the addresses of the given family in the order they were added
     */
    public List<NetworkAddress> getAddresses(final IpFamily family) {
        final List<NetworkAddress> result = new ArrayList<NetworkAddress>();
        for (final NetworkAddress address : addresses) {
            // The family comes from the address class alone, so INET6 yields every IPv6 address
            // whatever its role.
            if (address.getIpFamily() == family) {
                result.add(address);
            }
        }
        return result;
    }

    public List<NetworkRoute> getStaticRoutes() {
        // Returns the live list, so a caller that adds to it changes this interface's routes.
        return staticRoutes;
    }

    public void setStaticRoutes(final List<NetworkRoute> staticRoutes) {
        // Keeps the caller's list as is; passing null makes getStaticRoutes return null.
        this.staticRoutes = staticRoutes;
    }

    public List<RoutingRule> getStaticRules() {
        return staticRules;
    }

    public void setStaticRules(final List<RoutingRule> staticRules) {
        this.staticRules = staticRules;
    }

    public NetworkBootProtocol getBootProtocol() {
        return bootProtocol;
    }

    public void setBootProtocol(final NetworkBootProtocol bootProtocol) {
        this.bootProtocol = bootProtocol;
    }

    public Boolean getDefRoute() {
        return defRoute;
    }

    public void setDefRoute(final Boolean defRoute) {
        this.defRoute = defRoute;
    }

    public String getDhcpHostName() {
        return dhcpHostName;
    }

    public void setDhcpHostName(final String dhcpHostName) {
        this.dhcpHostName = dhcpHostName;
    }

    public Boolean getDhcpForIpv6() {
        return dhcpForIpv6;
    }

    public void setDhcpForIpv6(final Boolean dhcpForIpv6) {
        this.dhcpForIpv6 = dhcpForIpv6;
    }

    public Set<DhcpOptionV6> getDhcpOptionsV6() {
        // The live set is returned, so callers can add or remove options directly.
        return dhcpOptionsV6;
    }

    public void setDhcpOptionsV6(final DhcpOptionV6... dhcpOptionsV6) {
        // Clearing first makes this a replace, not an append; calling it with no arguments empties
        // the set.
        this.dhcpOptionsV6.clear();
        Collections.addAll(this.dhcpOptionsV6, dhcpOptionsV6);
    }

    public String getDnsDomain() {
        return dnsDomain;
    }

    public void setDnsDomain(final String dnsDomain) {
        this.dnsDomain = dnsDomain;
    }

    public Boolean getIpv6Privacy() {
        return ipv6Privacy;
    }

    public void setIpv6Privacy(final Boolean ipv6Privacy) {
        this.ipv6Privacy = ipv6Privacy;
    }

    public Boolean getPeerDns() {
        return peerDns;
    }

    public void setPeerDns(final Boolean peerDns) {
        this.peerDns = peerDns;
    }

    public List<String> getDnsSearchPath() {
        return dnsSearchPath;
    }

    public void setDnsSearchPath(final String... dnsSearchPath) {
        this.dnsSearchPath.clear();
        // Replaces the whole path; the argument order becomes the stored order.
        Collections.addAll(this.dnsSearchPath, dnsSearchPath);
    }

    public Boolean getIpv4FailureIsFatal() {
        return ipv4FailureIsFatal;
    }

    public void setIpv4FailureIsFatal(final Boolean ipv4FailureIsFatal) {
        this.ipv4FailureIsFatal = ipv4FailureIsFatal;
    }

    public Boolean getIpv6AutoConf() {
        return ipv6AutoConf;
    }

    public void setIpv6AutoConf(final Boolean ipv6AutoConf) {
        this.ipv6AutoConf = ipv6AutoConf;
    }

    public Boolean getIpv6FailureIsFatal() {
        return ipv6FailureIsFatal;
    }

    public void setIpv6FailureIsFatal(final Boolean ipv6FailureIsFatal) {
        this.ipv6FailureIsFatal = ipv6FailureIsFatal;
    }

    public Integer getIpv6Mtu() {
        return ipv6Mtu;
    }

    public void setIpv6Mtu(final Integer ipv6Mtu) {
        this.ipv6Mtu = ipv6Mtu;
    }

    public Boolean getIpv6Init() {
        return ipv6Init;
    }

    public void setIpv6Init(final Boolean ipv6Init) {
        this.ipv6Init = ipv6Init;
    }

    public Integer getLinkDelayTime() {
        return linkDelayTime;
    }

    public void setLinkDelayTime(final Integer linkDelayTime) {
        this.linkDelayTime = linkDelayTime;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(final String macAddr) {
        this.macAddr = macAddr;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(final Integer mtu) {
        this.mtu = mtu;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public NetworkInterfaceState getState() {
        return state;
    }

    public void setState(final NetworkInterfaceState state) {
        this.state = state;
    }

    /**
     * @return false: the writer always writes NM_CONTROLLED=no
     */
    public Boolean getNetworkManagerControlled() {
        return Boolean.FALSE;
    }

    /**
     * @return false: the writer always writes USERCTL=no
     */
    public Boolean getUserControlled() {
        return Boolean.FALSE;
    }

    @Override
    public int hashCode() {
        // Uses the same two inputs as equals, the run-time class and the device name, as the
        // hashCode contract requires.
        return getClass().hashCode() * 31 + deviceName.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class comparison rather than instanceof, so an EthernetInterface and a
        // SubInterface with the same name are never equal and symmetry holds across subclasses.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return deviceName.equals(((AbstractNetworkInterface) obj).deviceName);
    }

    @Override
    public String toString() {
        // Just the device name, such as "eth0"; interfaces of different kinds with the same name
        // print alike.
        return deviceName;
    }
}
