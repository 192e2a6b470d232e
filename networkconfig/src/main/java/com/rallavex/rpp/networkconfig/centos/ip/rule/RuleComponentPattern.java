/*
 * Binds each rule component's regular expression to the capture groups the stream consumer reads
 * from it, and compiles each pattern once when the enum loads. IpRuleStreamConsumer walks values()
 * in declaration order on every pass over a line, so the order here decides which pattern sees the
 * line first.
 */
package com.rallavex.rpp.networkconfig.centos.ip.rule;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum RuleComponentPattern {
    // initial rule priority
    PRIO(RuleComponentConstants.PRIO_REGEX, EnumSet.of(RuleComponentConstants.GroupName.prioval)),
    FROM(RuleComponentConstants.FROM_REGEX,
            EnumSet.of(RuleComponentConstants.GroupName.from, RuleComponentConstants.GroupName.fromlen)),
    FWMARK(RuleComponentConstants.FWMARK_REGEX, EnumSet.of(RuleComponentConstants.GroupName.fwmark)),
    IIF(RuleComponentConstants.IIF_REGEX, EnumSet.of(RuleComponentConstants.GroupName.iif)),
    TABLE(RuleComponentConstants.TABLE_REGEX,
            EnumSet.of(RuleComponentConstants.GroupName.tablename, RuleComponentConstants.GroupName.tableval)),
    PREF(RuleComponentConstants.PREF_REGEX,
            EnumSet.of(RuleComponentConstants.GroupName.prioname, RuleComponentConstants.GroupName.prioval)),
    TO(RuleComponentConstants.TO_REGEX,
            EnumSet.of(RuleComponentConstants.GroupName.to, RuleComponentConstants.GroupName.tolen)),
    TOS(RuleComponentConstants.TOS_REGEX, EnumSet.of(RuleComponentConstants.GroupName.tos)),
    TYPE(RuleComponentConstants.TYPE_REGEX, EnumSet.of(RuleComponentConstants.GroupName.type));

    private final Pattern pattern;
    private final EnumSet<RuleComponentConstants.GroupName> groupNames;

    RuleComponentPattern(String regex, EnumSet<RuleComponentConstants.GroupName> groupNames) {
        // A Pattern is immutable and can be shared, so compiling it once here serves every call.
        this.pattern = Pattern.compile(regex);
        this.groupNames = groupNames;
    }

    public Matcher getPatternMatcher(String line) {
        // Returns a new Matcher on each call, because a Matcher keeps state for one match.
        return pattern.matcher(line);
    }

    public EnumSet<RuleComponentConstants.GroupName> getGroupNames() {
        // Returns the stored EnumSet itself, so a change to it would change the groups read for
        // this constant everywhere.
        return groupNames;
    }
}
