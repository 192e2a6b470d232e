package com.rallavex.rpp.networkconfig.centos.dns;

/**
 * Keys for data found in /etc/resolv.conf
 * 
 */
public enum DnsConfigKey {

    /** IP address of a name server */
    NAMESERVER,

    /** Default domain suffix to use */
    DOMAIN,

    /** Domains to use in search list */
    SEARCH,

    /** Sorted Address List */
    SORTLIST,

    /** Configuration Options */
    OPTIONS;

    @Override
    public String toString() {
        // Lower-case names match the keywords as written in resolv.conf, e.g. NAMESERVER gives
        // "nameserver".
        return this.name().toLowerCase();
    }
}
