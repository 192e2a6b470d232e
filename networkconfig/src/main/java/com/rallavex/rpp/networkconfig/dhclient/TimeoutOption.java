package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>timeout</code> statement: how long, in seconds, the client tries to reach a server.
 */
public class TimeoutOption extends DhClientOption<Integer> {

    public TimeoutOption(Integer seconds) {
        super(OptionName.TIMEOUT, seconds);
    }
}
