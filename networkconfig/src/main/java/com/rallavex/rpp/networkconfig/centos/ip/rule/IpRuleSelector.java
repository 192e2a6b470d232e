/*
 * Builds selectors for the rule object of the ip command, fixing IpObject.RULE and passing the
 * caller's action and options to AbstractIpSelector.
 */
package com.rallavex.rpp.networkconfig.centos.ip.rule;

import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpSelector;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.IpObject;

public class IpRuleSelector extends AbstractIpSelector<IpRuleSelectorOption> {

    public IpRuleSelector(IpAction ipAction, IpRuleSelectorOption... options) {
        super(IpObject.RULE, ipAction, options);
    }

}
