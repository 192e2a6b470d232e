/*
 * Enum of rule selector types, with NONE as its single constant.
 */
package com.rallavex.rpp.networkconfig.centos.ip.rule;

public enum IpRuleSelectorType {
    NONE;
}
