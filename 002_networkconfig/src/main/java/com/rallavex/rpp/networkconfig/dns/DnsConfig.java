package com.rallavex.rpp.networkconfig.dns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The resolver settings of resolv.conf: local domain, name servers, search path, sort list and
 * options. The lists are empty, never <code>null</code>, when not set; each setter replaces its
 * list.
 */
public class DnsConfig {

    private String localDomain;
    private final List<InetAddress> nameServers = new ArrayList<InetAddress>();
    private final List<DnsOption> dnsOptions = new ArrayList<DnsOption>();
    private final List<String> domainSearchPath = new ArrayList<String>();
    private final List<SortListEntry> sortList = new ArrayList<SortListEntry>();

    public String getLocalDomain() {
        return localDomain;
    }

    public void setLocalDomain(String localDomain) {
        this.localDomain = localDomain;
    }

    public List<InetAddress> getNameServers() {
        return nameServers;
    }

    public void addNameServer(InetAddress nameServer) {
        nameServers.add(nameServer);
    }

    public List<DnsOption> getDnsOptions() {
        return dnsOptions;
    }

    public void setDnsOptions(DnsOption... options) {
        dnsOptions.clear();
        dnsOptions.addAll(Arrays.asList(options));
    }

    public List<String> getDomainSearchPath() {
        return domainSearchPath;
    }

    public void setDomainSearchPath(String... domains) {
        domainSearchPath.clear();
        domainSearchPath.addAll(Arrays.asList(domains));
    }

    public List<SortListEntry> getSortList() {
        return sortList;
    }

    public void setSortList(List<SortListEntry> entries) {
        sortList.clear();
        sortList.addAll(entries);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DnsConfig)) {
            return false;
        }
        DnsConfig other = (DnsConfig) obj;
        return Objects.equals(localDomain, other.localDomain) && nameServers.equals(other.nameServers)
                && dnsOptions.equals(other.dnsOptions) && domainSearchPath.equals(other.domainSearchPath)
                && sortList.equals(other.sortList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localDomain, nameServers, dnsOptions, domainSearchPath, sortList);
    }
}
