package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>backoff-cutoff</code> statement: the longest back-off between attempts, in seconds.
 */
public class BackoffCutoffOption extends DhClientOption<Integer> {

    public BackoffCutoffOption(Integer seconds) {
        super(OptionName.BACKOFF_CUTOFF, seconds);
    }
}
