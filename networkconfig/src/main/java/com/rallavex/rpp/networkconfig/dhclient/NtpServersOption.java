package com.rallavex.rpp.networkconfig.dhclient;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The <code>ntp-servers</code> DHCP option: the time servers, in order.
 */
public class NtpServersOption extends DhcpOption<List<InetAddress>> {

    public NtpServersOption(Collection<InetAddress> addresses) {
        super(DhcpOptionName.NTP_SERVERS, new ArrayList<InetAddress>(addresses));
    }
}
