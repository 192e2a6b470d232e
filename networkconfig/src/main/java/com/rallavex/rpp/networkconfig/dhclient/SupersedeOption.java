package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>supersede</code> statement: the option's value replaces the value the server sends.
 */
public class SupersedeOption extends DhcpOptionWrapper {

    public SupersedeOption(DhcpOption<?> option) {
        super(OptionName.SUPERSEDE, option);
    }
}
