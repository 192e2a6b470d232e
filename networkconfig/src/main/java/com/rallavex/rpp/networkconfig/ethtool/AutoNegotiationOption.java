package com.rallavex.rpp.networkconfig.ethtool;

/**
 * Whether the link negotiates its speed and duplex: <code>autoneg on</code>.
 */
public class AutoNegotiationOption extends EthToolOption<Boolean> {

    static final String KEYWORD = "autoneg";

    public AutoNegotiationOption(boolean enabled) {
        super(KEYWORD, enabled);
    }

    /**
     * @throws IllegalArgumentException
     *             for a value other than <code>on</code> or <code>off</code>
     */
    static AutoNegotiationOption decode(String value) {
        if (!"on".equals(value) && !"off".equals(value)) {
            throw new IllegalArgumentException("autoneg " + value);
        }
        return new AutoNegotiationOption("on".equals(value));
    }

    @Override
    protected String encodeValue() {
        return getValue() ? "on" : "off";
    }
}
