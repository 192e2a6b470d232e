package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>append</code> statement: the option's value is put after the value the server sends.
 */
public class AppendOption extends DhcpOptionWrapper {

    public AppendOption(DhcpOption<?> option) {
        super(OptionName.APPEND, option);
    }
}
