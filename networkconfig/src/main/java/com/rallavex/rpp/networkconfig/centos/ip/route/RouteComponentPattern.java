/*
 * Describes each part of an ip route line as a regular expression, compiled once when the enum
 * initializes, plus the set of named groups that expression captures. Callers take a fresh Matcher
 * per line from getPatternMatcher and read the groups listed by getGroupNames. HOP and NEXTHOP
 * expose the same via, dev, weight and hopflag groups.
 */
package com.rallavex.rpp.networkconfig.centos.ip.route;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum RouteComponentPattern implements RouteComponentConstants {
    TYPE(TYPE_REGEX, EnumSet.of(GroupName.type)),
    TARGET(TARGET_REGEX, EnumSet.of(GroupName.target, GroupName.targetlen)),
    HOP(HOP_REGEX, EnumSet.of(GroupName.via, GroupName.dev, GroupName.weight, GroupName.hopflag)),
    TABLE(TABLE_REGEX, EnumSet.of(GroupName.table)),
    PROTO(PROTO_REGEX, EnumSet.of(GroupName.proto)),
    SCOPE(SCOPE_REGEX, EnumSet.of(GroupName.scope)),
    SRC(SRC_REGEX, EnumSet.of(GroupName.src)),
    METRIC(METRIC_REGEX, EnumSet.of(GroupName.metric)),
    ERROR(ERROR_REGEX, EnumSet.of(GroupName.error)),
    LINE_JOIN(LINE_JOIN_REGEX, EnumSet.of(GroupName.linejoin)),
    CACHE(CACHE_REGEX, EnumSet.of(GroupName.cache)),
    EXPIRES(EXPIRES_REGEX, EnumSet.of(GroupName.expires,
            GroupName.expiresunit)),
    MTU(MTU_REGEX, EnumSet.of(GroupName.lockmtu, GroupName.mtu)),
    RTT(RTT_REGEX, EnumSet.of(GroupName.rtt, GroupName.rttunit)),
    RTTVAR(RTTVAR_REGEX, EnumSet.of(GroupName.rttvar, GroupName.rttvarunit)),
    CWND(CWND_REGEX, EnumSet.of(GroupName.cwnd)),
    ADVMSS(ADVMSS_REGEX, EnumSet.of(GroupName.advmss)),
    HOPLIMIT(HOPLIMIT_REGEX, EnumSet.of(GroupName.hoplimit)),
    EQUALIZE(EQUALIZE_REGEX, EnumSet.of(GroupName.equalize)),
    NEXTHOP(NEXTHOP_REGEX, EnumSet.of(GroupName.nexthop, GroupName.via,
            GroupName.dev, GroupName.weight, GroupName.hopflag));

    private final Pattern pattern;
    private final EnumSet<RouteComponentConstants.GroupName> groupNames;

    private RouteComponentPattern(final String regex,
            final EnumSet<RouteComponentConstants.GroupName> groupNames) {
        // A constant whose expression does not compile throws PatternSyntaxException here, which
        // fails initialization of the whole enum.
        this.pattern = Pattern.compile(regex);
        this.groupNames = groupNames;
    }

    public Matcher getPatternMatcher(final String line) {
        // The Pattern is shared by all callers, but each call builds a new Matcher holding match
        // state for this one input.
        return this.pattern.matcher(line);
    }

    public EnumSet<GroupName> getGroupNames() {
        // Returns the stored set itself, not a copy, so a change made by one caller is seen by
        // every later caller.
        return this.groupNames;
    }

}
