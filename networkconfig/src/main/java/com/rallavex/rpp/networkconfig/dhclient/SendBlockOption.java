package com.rallavex.rpp.networkconfig.dhclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The <code>send { ... }</code> block: DHCP options sent to the server. A block without options
 * is not written.
 */
public class SendBlockOption extends DhClientOption<List<DhcpOption<?>>> {

    public SendBlockOption(Collection<DhcpOption<?>> options) {
        super(OptionName.SEND, new ArrayList<DhcpOption<?>>(options));
    }

    @Override
    public String encode() {
        return encodeBlock(getOptionName().toString(), getValue());
    }
}
