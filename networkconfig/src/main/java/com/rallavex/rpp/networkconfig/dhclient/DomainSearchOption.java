package com.rallavex.rpp.networkconfig.dhclient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The <code>domain-search</code> DHCP option: the search domains, in order.
 */
public class DomainSearchOption extends DhcpOption<List<String>> {

    public DomainSearchOption(String... domains) {
        super(DhcpOptionName.DOMAIN_SEARCH, new ArrayList<String>(Arrays.asList(domains)));
    }
}
