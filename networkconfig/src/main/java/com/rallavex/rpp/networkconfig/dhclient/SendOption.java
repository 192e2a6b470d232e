package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>send</code> statement: the option is sent to the server.
 */
public class SendOption extends DhcpOptionWrapper {

    public SendOption(DhcpOption<?> option) {
        super(OptionName.SEND, option);
    }
}
