/*
 * Wraps a duplex mode as one ethtool keyword and value setting.
 */
package com.rallavex.rpp.networkconfig.ethtool;

/**
 * The duplex mode: <code>duplex full</code>.
 */
public class DuplexOption extends EthToolOption<DuplexValue> {

    static final String KEYWORD = "duplex";

    public DuplexOption(DuplexValue duplex) {
        super(KEYWORD, duplex);
    }

    @Override
    protected String encodeValue() {
        // FULL gives "duplex full"; EthToolOption upper-cases the word again when reading it back.
        return getValue().name().toLowerCase();
    }
}
