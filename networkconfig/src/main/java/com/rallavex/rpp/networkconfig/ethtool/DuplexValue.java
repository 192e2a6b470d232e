package com.rallavex.rpp.networkconfig.ethtool;

/**
 * Duplex mode of a link.
 */
public enum DuplexValue {
    HALF,
    FULL
}
