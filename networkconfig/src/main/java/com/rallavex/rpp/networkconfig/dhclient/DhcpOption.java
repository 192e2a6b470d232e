package com.rallavex.rpp.networkconfig.dhclient;

/**
 * A DHCP option with its value, such as <code>domain-name "example.com";</code>: a statement of
 * its own, or the subject of a send, append, prepend, default or supersede statement.
 *
 * @param <T>
 *            type of the value
 */
public abstract class DhcpOption<T> extends DhClientOption<T> {

    protected DhcpOption(DhcpOptionName optionName, T value) {
        super(optionName, value);
    }
}
