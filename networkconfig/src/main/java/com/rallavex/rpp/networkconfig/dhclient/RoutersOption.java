package com.rallavex.rpp.networkconfig.dhclient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The <code>routers</code> DHCP option: the routers, in order.
 */
public class RoutersOption extends DhcpOption<List<InetAddress>> {

    public RoutersOption(Collection<InetAddress> addresses) {
        // The copy keeps later changes to the caller's collection out of the option.
        super(DhcpOptionName.ROUTERS, new ArrayList<InetAddress>(addresses));
    }
}
