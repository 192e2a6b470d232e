/*
 * An option for a rule selector that holds a selector type and value in the base class plus an
 * optional mask length, which toString writes after a slash.
 */
package com.rallavex.rpp.networkconfig.centos.ip.rule;

import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelectorOption;
import com.rallavex.rpp.networkconfig.centos.ip.route.IpRouteSelectorType;

public class IpRuleSelectorOption extends AbstractIpSelectorOption<IpRouteSelectorType> {

    private Integer selectorMask;

    public IpRuleSelectorOption(IpRouteSelectorType selectorType, String selectorValue) {
        super(selectorType, selectorValue);
    }

    @Override
    public String toString() {
        StringBuilder toStringBuilder = new StringBuilder(super.toString());

        if (selectorMask != null) {
            toStringBuilder.append("/").append(selectorMask);
        }

        return toStringBuilder.toString().trim();
    }

    public Integer getSelectorMask() {
        return selectorMask;
    }

    public void setSelectorMask(Integer selectorMask) {
        this.selectorMask = selectorMask;
    }
}
