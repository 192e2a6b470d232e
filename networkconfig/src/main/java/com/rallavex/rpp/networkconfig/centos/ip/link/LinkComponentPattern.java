package com.rallavex.rpp.networkconfig.centos.ip.link;

import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//53: bond1.100@bond1: <BROADCAST,MULTICAST> mtu 1500 qdisc noop state DOWN
//21: macvlan21: <BROADCAST,MULTICAST,PROMISC,NOTRAILERS,UP,LOWER_UP> mtu 1500 qdisc noqueue
//1: lo: <LOOPBACK,UP,LOWER_UP> mtu 16436 qdisc noqueue
//2: eth0: <BROADCAST,MULTICAST,SLAVE,UP,LOWER_UP> mtu 1500 qdisc mq master bond0 state UP qlen 1000\ link/ether 00:00:5e:00:53:03 brd ff:ff:ff:ff:ff:ff
//link/ip
// link/ether

public enum LinkComponentPattern implements LinkComponentConstants
{
    /**
     * The declaration order is the order in which lines are parsed. Each pattern gets one attempt,
     * so the order must follow the field order of a line. For example, DEVICE must precede LINK
     * for bond naming to work. INDEX and HWADDR accept an empty run, so they match any text.
     */
    INDEX(INDEX_REGEX, EnumSet.of(GroupName.index)),
    DEVICE(DEVICE_REGEX, EnumSet.of(GroupName.dev)),
    FLAGS(FLAGS_REGEX, EnumSet.of(GroupName.flags)),
    MTU(MTU_REGEX, EnumSet.of(GroupName.mtu)),
    QDISC(QDISC_REGEX, EnumSet.of(GroupName.qdisc)),
    MASTER(MASTER_REGEX, EnumSet.of(GroupName.master)),
    STATE(STATE_REGEX, EnumSet.of(GroupName.state)),
    QLEN(QLEN_REGEX, EnumSet.of(GroupName.qlen)),
    LINESEP(LINESEP_REGEX, EnumSet.of(GroupName.linesep)),
    LINK(LINK_REGEX, EnumSet.of(GroupName.link)),
    HWADDR(HWADDR_REGEX, EnumSet.of(GroupName.hwaddr)),
    BRD(BRD_REGEX, EnumSet.of(GroupName.brd));

    private final Pattern pattern;
    
    private final EnumSet<GroupName> groupNames;
    
    private LinkComponentPattern(String regex, EnumSet<GroupName> groupNames)
    {
        this.pattern = Pattern.compile(regex);
        this.groupNames = groupNames;
    }
    
    public Matcher getPatternMatcher(String line)
    {
        return pattern.matcher(line);
    }
    
    public EnumSet<GroupName> getGroupNames()
    {
        return groupNames;
    }
}
