/*
 * Selector for the ip link object: it fixes the object to IpObject.LINK and passes the requested
 * action and link options to AbstractIpSelector.
 */
package com.rallavex.rpp.networkconfig.centos.ip.link;

import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelector;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.IpObject;

public class IpLinkSelector extends AbstractIpSelector<IpLinkSelectorOption>
{
    public IpLinkSelector(IpAction ipAction, IpLinkSelectorOption... options)
    {
        super(IpObject.LINK, ipAction, options);
    }
}
