package com.rallavex.rpp.networkconfig.dhclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The <code>request</code> statement: the options the client asks the server for. An empty list is not written.
 */
public class RequestOption extends DhClientOption<List<DhcpOptionName>> {

    public RequestOption(Collection<DhcpOptionName> names) {
        super(OptionName.REQUEST, new ArrayList<DhcpOptionName>(names));
    }
}
