/*
 * Holds the domain-name option, written in double quotes; a null name writes nothing.
 */
package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>domain-name</code> DHCP option.
 */
public class DomainNameOption extends DhcpOption<String> {

    public DomainNameOption(String name) {
        super(DhcpOptionName.DOMAIN_NAME, name);
    }
}
