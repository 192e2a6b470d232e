/*
 * Keeps resolver settings as a mutable bean with no checks: the getters return the live lists, so
 * changes made through them show in the config, and values, duplicates included, are kept as
 * given. Name servers are only added through addNameServer, one address per call.
 */
package com.rallavex.rpp.networkconfig.dns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The resolver settings of resolv.conf: local domain, name servers, search path, sort list and
 * options. The lists are empty, never <code>null</code>, when not set; each setter replaces its
 * list.
 */
public class DnsConfig {

    /**
     * Null until set.
     */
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

    /**
     * Appends, so the servers keep the order of the calls and a repeated address is listed twice.
     */
    public void addNameServer(InetAddress nameServer) {
        nameServers.add(nameServer);
    }

    public List<DnsOption> getDnsOptions() {
        return dnsOptions;
    }

    /**
     * Clears before adding, so the call replaces the list; calling it with no arguments empties
     * the list.
     */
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

    /**
     * Clears before copying, so passing the list returned by getSortList leaves the sort list
     * empty.
     */
    public void setSortList(List<SortListEntry> entries) {
        sortList.clear();
        sortList.addAll(entries);
    }
}
