package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>default</code> statement: the option's value applies when the server sends none.
 */
public class DefaultOption extends DhcpOptionWrapper {

    public DefaultOption(DhcpOption<?> option) {
        super(OptionName.DEFAULT, option);
    }
}
