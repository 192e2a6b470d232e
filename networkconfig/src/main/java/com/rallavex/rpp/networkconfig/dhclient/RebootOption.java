package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>reboot</code> statement: how long, in seconds, the client tries to reacquire its old address.
 */
public class RebootOption extends DhClientOption<Integer> {

    public RebootOption(Integer seconds) {
        super(OptionName.REBOOT, seconds);
    }
}
