package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>retry</code> statement: the wait, in seconds, before a new attempt to reach a server.
 */
public class RetryOption extends DhClientOption<Integer> {

    public RetryOption(Integer seconds) {
        super(OptionName.RETRY, seconds);
    }
}
