package com.rallavex.rpp.networkconfig.dhclient;

import java.net.InetAddress;

/**
 * The <code>subnet-mask</code> DHCP option.
 */
public class SubnetMaskOption extends DhcpOption<InetAddress> {

    public SubnetMaskOption(InetAddress address) {
        super(DhcpOptionName.SUBNET_MASK, address);
    }
}
