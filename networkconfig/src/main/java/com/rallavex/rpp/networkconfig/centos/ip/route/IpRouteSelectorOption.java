/*
 * Pairs one IpRouteSelectorType with its string value, such as a table id, for use inside an
 * IpRouteSelector.
 */
package com.rallavex.rpp.networkconfig.centos.ip.route;

import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelectorOption;

public class IpRouteSelectorOption extends AbstractIpSelectorOption<IpRouteSelectorType> {

    public IpRouteSelectorOption(IpRouteSelectorType selectorType, String selectorValue) {
        super(selectorType, selectorValue);
    }

}
