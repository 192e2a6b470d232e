package com.rallavex.rpp.networkconfig.dhclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The <code>interface "eth0" { ... }</code> block: statements that apply to one device only. A
 * block without statements is not written.
 */
public class InterfaceBlockOption extends DhClientOption<List<DhClientOption<?>>> {

    private final String deviceName;

    public InterfaceBlockOption(String deviceName, Collection<DhClientOption<?>> options) {
        super(OptionName.INTERFACE, new ArrayList<DhClientOption<?>>(options));
        this.deviceName = deviceName;
    }

    @Override
    public String encode() {
        // The space after the quoted name is what lets the parser tell the name from the body.
        return encodeBlock(getOptionName() + " \"" + deviceName + "\"", getValue());
    }
}
