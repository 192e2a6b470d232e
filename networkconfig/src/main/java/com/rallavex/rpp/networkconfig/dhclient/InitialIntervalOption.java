package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>initial-interval</code> statement: the first back-off between attempts, in seconds.
 */
public class InitialIntervalOption extends DhClientOption<Integer> {

    public InitialIntervalOption(Integer seconds) {
        super(OptionName.INITIAL_INTERVAL, seconds);
    }
}
