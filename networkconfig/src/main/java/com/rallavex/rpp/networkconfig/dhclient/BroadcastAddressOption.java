/*
 * Holds one address as the broadcast-address option, written as its literal; a null address drops
 * the statement.
 */
package com.rallavex.rpp.networkconfig.dhclient;

import java.net.InetAddress;

/**
 * The <code>broadcast-address</code> DHCP option.
 */
public class BroadcastAddressOption extends DhcpOption<InetAddress> {

    public BroadcastAddressOption(InetAddress address) {
        super(DhcpOptionName.BROADCAST_ADDRESS, address);
    }
}
