/*
 * Route selector: fixes the object to ROUTE and passes the action plus any route options on to the
 * shared selector base class.
 */
package com.rallavex.rpp.networkconfig.centos.ip.route;

import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelector;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.IpObject;

public class IpRouteSelector extends AbstractIpSelector<IpRouteSelectorOption> {

    public IpRouteSelector(IpAction ipAction, IpRouteSelectorOption... options) {
        super(IpObject.ROUTE, ipAction, options);

    }
}
