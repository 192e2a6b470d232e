package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>select-timeout</code> statement: how long, in seconds, the client waits for further offers.
 */
public class SelectTimeoutOption extends DhClientOption<Integer> {

    public SelectTimeoutOption(Integer seconds) {
        super(OptionName.SELECT_TIMEOUT, seconds);
    }
}
