/*
 * Fixes the object to ADDR, so only the action and options vary; for example, LIST with a DEV
 * option of eth0 renders "-f inet addr list dev eth0".
 */
package com.rallavex.rpp.networkconfig.centos.ip.addr;

import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelector;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.IpObject;

public class IpAddrSelector extends AbstractIpSelector<IpAddrSelectorOption> {

    public IpAddrSelector(final IpAction ipAction, final IpAddrSelectorOption... options) {
        super(IpObject.ADDR, ipAction, options);
    }

}
