/*
 * Names one device in an interface statement, written quoted, e.g. interface "eth0"; a null name
 * writes nothing.
 */
package com.rallavex.rpp.networkconfig.dhclient;

/**
 * The <code>interface "eth0";</code> statement.
 */
public class InterfaceOption extends DhClientOption<String> {

    public InterfaceOption(String deviceName) {
        super(OptionName.INTERFACE, deviceName);
    }
}
