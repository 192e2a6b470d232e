package com.rallavex.rpp.networkconfig.dhclient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The <code>require</code> statement: the options an offer must hold to be accepted. An empty list is not written.
 */
public class RequireOption extends DhClientOption<List<DhcpOptionName>> {

    public RequireOption(Collection<DhcpOptionName> names) {
        super(OptionName.REQUIRE, new ArrayList<DhcpOptionName>(names));
    }
}
