package com.rallavex.rpp.networkconfig.dhclient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The <code>domain-name-servers</code> DHCP option: the name servers, in order.
 */
public class DomainNameServersOption extends DhcpOption<List<InetAddress>> {

    public DomainNameServersOption(Collection<InetAddress> addresses) {
        super(DhcpOptionName.DOMAIN_NAME_SERVERS, new ArrayList<InetAddress>(addresses));
    }
}
