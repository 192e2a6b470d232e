/*
 * Pairs an address selector type with its value; the selector renders it as the lowercase type
 * name followed by the value.
 */
package com.rallavex.rpp.networkconfig.centos.ip.addr;

import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelectorOption;

public class IpAddrSelectorOption extends AbstractIpSelectorOption<IpAddrSelectorType> {

    public IpAddrSelectorOption(final IpAddrSelectorType selectorType, final String selectorValue) {
        super(selectorType, selectorValue);
    }

}
