/*
 * Compiles each component regex once and pairs it with the group names to read after a match. The
 * parser walks these constants in declaration order, so that order is the order in which tokens
 * can be consumed from a line.
 */
package com.rallavex.rpp.networkconfig.centos.ip.addr;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum AddrComponentPattern implements AddrComponentConstants {
    INDEX(INDEX_REGEX, EnumSet.of(GroupName.index)),
    DEVICE(DEVICE_REGEX, EnumSet.of(GroupName.dev)),
    FAMILY(FAMILY_REGEX, EnumSet.of(GroupName.family)),
    /**
     * EnumSet iterates in GroupName order, so address is read before addresslen.
     */
    ADDRESS(ADDRESS_REGEX, EnumSet.of(GroupName.address, GroupName.addresslen)),
    BRD(BRD_REGEX, EnumSet.of(GroupName.brd)),
    SCOPE(SCOPE_REGEX, EnumSet.of(GroupName.scope)),
    FLAGS(FLAGS_REGEX, EnumSet.of(GroupName.flags)),
    NAME(NAME_REGEX, EnumSet.of(GroupName.name)),
    LINESEP(LINESEP_REGEX, EnumSet.of(GroupName.linesep)),
    VALID_LFT(VALID_LFT_REGEX, EnumSet.of(GroupName.validlft)),
    PREFERRED_LFT(PREFERRED_LFT_REGEX, EnumSet.of(GroupName.preferredlft));

    private final Pattern pattern;
    private final EnumSet<GroupName> groupNames;

    AddrComponentPattern(final String regex, final EnumSet<GroupName> groupNames) {
        pattern = Pattern.compile(regex);
        this.groupNames = groupNames;
    }

    /**
     * Returns a new Matcher on each call, so the shared compiled Pattern is never matched through
     * one shared Matcher.
     */
    public Matcher getPatternMatcher(final String line) {
        return pattern.matcher(line);
    }

    public EnumSet<GroupName> getGroupNames() {
        return groupNames;
    }
}
