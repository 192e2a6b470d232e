package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>prepend</code> statement: the option's value is put before the value the server sends.
 */
public class PrependOption extends DhcpOptionWrapper {

    public PrependOption(DhcpOption<?> option) {
        super(OptionName.PREPEND, option);
    }
}
