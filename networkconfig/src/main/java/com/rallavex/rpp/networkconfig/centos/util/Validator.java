/*
 * Static checks that reject bad routing input by throwing before it is used. A table id must fall
 * in 0 to 255, and a rule type must belong to NetworkConfigConstants.ROUTING_RULE_TYPES. The two
 * validateIpOperation overloads compare the addresses of a rule or route with the family of its
 * selector, treating a selector with no family as IPv4. Families other than IPv4 and IPv6 pass
 * without checks. Null arguments produce IllegalArgumentException, while family mismatches produce
 * InvalidNetworkConfigurationException.
 */
package com.rallavex.rpp.networkconfig.centos.util;

import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.centos.ip.route.IpRouteSelector;
import com.rallavex.rpp.networkconfig.centos.ip.rule.IpRuleSelector;
import com.rallavex.rpp.networkconfig.exceptions.InvalidNetworkConfigurationException;
import com.rallavex.rpp.networkconfig.exceptions.NetworkConfigurationException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRouteType;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

/**
 * Class responsible for encapsulating data validation logic.
 *
 */
public abstract class Validator {

    /**
     * Validate a routing table id
     *
     * @param id
     *        id of the routing table
     */
    public static void validateRouteTableId(int id) {
        // Both bounds are inclusive: 0 and 255 pass, while -1 and 256 throw.
        if (id < 0 || id > 255) {
            throw new IllegalArgumentException(String.format("Table ID must be in the range [%d,%d]", 0, 255));
        }
    }

    /**
     * Validate the rule type
     *
     * @param ruleType
     *        routing rule type
     */
    public static void validateRoutingRuleType(NetworkRouteType ruleType) {
        if (!NetworkConfigConstants.ROUTING_RULE_TYPES.contains(ruleType)) {
            throw new IllegalArgumentException("Invalid rule type: " + ruleType);
        }
    }

    public static void validateIpOperation(IpRuleSelector selector, RoutingRule rule) throws NetworkConfigurationException {
        if (selector == null || rule == null) {
            throw new IllegalArgumentException("Both selector and rule must not be null");
        }

        // A selector without a family is checked as IPv4. Its messages still print the selector's
        // own family, which is then null.
        IpFamily familyToValidate = selector.getIpFamily() == null ? IpFamily.INET : selector.getIpFamily();

        switch (familyToValidate) {
        case INET:
            // The TOS check applies only to IPv4 and only when a TOS is set. An IPv6 rule's TOS is
            // not checked here.
            if (rule.getTos() != null && !NetworkConfigConstants.IPV4_TOS_VALUES.contains(rule.getTos())) {
                throw new InvalidNetworkConfigurationException("TOS value [" + rule.getTos() + "] not allowed for network family " + selector.getIpFamily());
            }
            // Both the source and destination address must be IPv4. For example, an IPv6 from
            // address under a default selector throws.
            if (rule.getFromAddress().getIpFamily() != IpFamily.INET) {
                throw new InvalidNetworkConfigurationException("From address [" + rule.getFromAddress().getAddress()
                        + "] not allowed for network family " + selector.getIpFamily());
            }
            if (rule.getToAddress().getIpFamily() != IpFamily.INET) {
                throw new InvalidNetworkConfigurationException("To address [" + rule.getToAddress().getAddress()
                        + "] not allowed for network family " + selector.getIpFamily());
            }
            break;
        case INET6:
            if (rule.getFromAddress().getIpFamily() != IpFamily.INET6) {
                throw new InvalidNetworkConfigurationException("From address [" + rule.getFromAddress().getAddress()
                        + "] not allowed for network family " + selector.getIpFamily());
            }
            if (rule.getToAddress().getIpFamily() != IpFamily.INET6) {
                throw new InvalidNetworkConfigurationException("To address [" + rule.getToAddress().getAddress()
                        + "] not allowed for network family " + selector.getIpFamily());
            }
            break;

        // Any other family returns without checking addresses.
        default:
            // nothing to do at the moment if the family is one neither ipv4 nor ipv6
            break;
        }
    }

    public static void validateIpOperation(IpRouteSelector selector, NetworkRoute route) throws NetworkConfigurationException {
        if (selector == null || route == null) {
            throw new IllegalArgumentException("Both selector and route must not be null");
        }

        // As with rules, a missing selector family is validated as IPv4.
        IpFamily familyToValidate = selector.getIpFamily() == null ? IpFamily.INET : selector.getIpFamily();

        switch (familyToValidate) {
        case INET:
            // The check uses the route's own family, while the message quotes the route's target
            // address.
            if (route.getIpFamily() != IpFamily.INET) {
                throw new InvalidNetworkConfigurationException("Route address [" + route.getTargetAddress().getAddress()
                        + "] not allowed for network family " + selector.getIpFamily());
            }
            break;
        case INET6:
            if (route.getIpFamily() != IpFamily.INET6) {
                throw new InvalidNetworkConfigurationException("Route address [" + route.getTargetAddress().getAddress()
                        + "] not allowed for network family " + selector.getIpFamily());
            }
            break;
        default:
            // nothing to do at the moment if the family is one neither ipv4 nor ipv6
            break;
        }
    }
}
