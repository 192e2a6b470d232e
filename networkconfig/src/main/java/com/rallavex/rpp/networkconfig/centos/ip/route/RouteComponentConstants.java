/*
 * Holds the regular expressions that pick route fields out of an ip route output line, together
 * with the enum of their group names. Every group is written as (?<name>...) using a GroupName
 * constant, so the names the parser passes to Matcher.group line up with the regexes.
 */
package com.rallavex.rpp.networkconfig.centos.ip.route;

public interface RouteComponentConstants {

    /**
     * Constant names serve verbatim both as regex group names and, in many patterns, as the
     * literal keyword text, so renaming one changes what the regexes match.
     */
    enum GroupName {
        type,
        target,
        targetlen,
        via,
        dev,
        weight,
        hopflag,
        table,
        proto,
        equalize,
        expires,
        expiresunit,
        scope,
        src,
        metric,
        error,
        linejoin,
        cache,
        mtu,
        rtt,
        rttvar,
        cwnd,
        advmss,
        hoplimit,
        lockmtu,
        rttunit,
        rttvarunit,
        nexthop
    }
    
    /**
     * There is no leading-space allowance, so a route type is recognised only at the very start of
     * the remaining line.
     */
    public static final String TYPE_REGEX = "^(?<" + GroupName.type + ">broadcast|unicast|multicast|local|throw|unreachable|prohibit|blackhole|nat) *.*$";
    public static final String TARGET_REGEX = "^ *(?<" + GroupName.target + ">default|[a-f0-9\\.:]*)(/(?<" + GroupName.targetlen + ">[0-9]*))?.*$";
    public static final String HOP_REGEX = "^( *" + GroupName.via + " *(?<" + GroupName.via + ">[a-f0-9\\.:]*))?( *" + GroupName.dev + " (?<" + GroupName.dev + ">[a-zA-Z_\\-\\.0-9]*))?( *" + GroupName.weight + " (?<" + GroupName.weight + ">[0-9]*))? *(?<" + GroupName.hopflag + ">onlink|pervasive)?.*$";
    /**
     * Dropping the caret from HOP_REGEX lets the hop part follow the literal nexthop keyword
     * instead of being anchored at the line start.
     */
    public static final String NEXTHOP_REGEX = "^ *(?<" + GroupName.nexthop + ">" + GroupName.nexthop + ")" + HOP_REGEX.replace("^", "") + ".*";
    public static final String TABLE_REGEX = "^ *" + GroupName.table + " (?<" + GroupName.table + ">[a-z0-9]*).*$";
    public static final String PROTO_REGEX = "^ *" + GroupName.proto + " *(?<" + GroupName.proto + ">[a-z]*).*$";
    public static final String EQUALIZE_REGEX = "^ *(?<" + GroupName.equalize + ">" + GroupName.equalize + ")( .*)?$";
    public static final String SCOPE_REGEX = "^ *" + GroupName.scope + " *(?<" + GroupName.scope + ">[a-z]*).*$";
    public static final String SRC_REGEX = "^ *" + GroupName.src + " *(?<" + GroupName.src + ">[a-z0-9\\.:]*).*$";
    public static final String METRIC_REGEX = "^ *" + GroupName.metric + " *(?<" + GroupName.metric + ">[0-9\\-]*).*$";
    public static final String ERROR_REGEX = "^ *" + GroupName.error + " *(?<" + GroupName.error + ">[0-9\\-]*).*$";
    public static final String LINE_JOIN_REGEX = "^ *(?<" + GroupName.linejoin + ">\\\\).*$";
    public static final String CACHE_REGEX = "^ *(?<" + GroupName.cache + ">" + GroupName.cache +") .*$";
    /**
     * mtu lock 1400 captures lockmtu lock and mtu 1400, while mtu 1500 leaves lockmtu null.
     */
    public static final String MTU_REGEX = "^ *" + GroupName.mtu +" *((?<" + GroupName.lockmtu + ">lock) *)?(?<" + GroupName.mtu + ">[0-9]*).*$";
    /**
     * Unit alternatives are tried in order: for rtt 120ms, sec, secs, s, msec and msecs fail
     * before ms matches, giving rtt 120 and rttunit ms.
     */
    public static final String RTT_REGEX = "^ *" + GroupName.rtt + " *(?<" + GroupName.rtt + ">[0-9]*)(?<" + GroupName.rttunit + ">sec|secs|s|msec|msecs|ms)?.*$";
    public static final String RTTVAR_REGEX = "^ *" + GroupName.rttvar + " *(?<" + GroupName.rttvar + ">[0-9]*)(?<" + GroupName.rttvarunit + ">sec|secs|s|msec|msecs|ms)?.*$";
    public static final String CWND_REGEX = "^ *" + GroupName.cwnd + " *(?<" + GroupName.cwnd + ">[0-9]*).*$";
    public static final String ADVMSS_REGEX = "^ *" + GroupName.advmss + " *(?<" + GroupName.advmss + ">[0-9]*).*$";
    public static final String HOPLIMIT_REGEX = "^ *" + GroupName.hoplimit + " *(?<" + GroupName.hoplimit + ">[0-9]*).*$";
    public static final String EXPIRES_REGEX = "^ *" + GroupName.expires + " *(?<" + GroupName.expires + ">[0-9]*)(?<" + GroupName.expiresunit + ">sec|secs|s|msec|msecs|ms)?.*$";
}
