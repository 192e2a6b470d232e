package com.rallavex.rpp.networkconfig.ethtool;

/**
 * The link speed in Mb/s: <code>speed 1000</code>.
 */
public class SpeedOption extends EthToolOption<Integer> {

    static final String KEYWORD = "speed";

    public SpeedOption(Integer megabitsPerSecond) {
        super(KEYWORD, megabitsPerSecond);
    }
}
