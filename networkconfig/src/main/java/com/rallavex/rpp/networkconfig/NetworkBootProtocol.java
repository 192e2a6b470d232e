package com.rallavex.rpp.networkconfig;

/**
 * BOOTPROTO of an ifcfg script; toString gives the word written to the script.
 */
public enum NetworkBootProtocol {
    NONE("none"),
    STATIC("static"),
    DHCP("dhcp"),
    BOOTP("bootp");

    private final String value;

    private NetworkBootProtocol(final String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
