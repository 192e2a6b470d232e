/*
 * Holds the host-name option as quoted text, e.g. host-name "node1"; a null name writes nothing.
 */
package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>host-name</code> DHCP option.
 */
public class HostNameOption extends DhcpOption<String> {

    public HostNameOption(String name) {
        super(DhcpOptionName.HOST_NAME, name);
    }
}
