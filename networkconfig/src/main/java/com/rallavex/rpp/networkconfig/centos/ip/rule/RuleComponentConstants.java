/*
 * Holds the regular expressions for each part of an ip rule listing line and the names of their
 * capture groups, which RuleComponentPattern pairs up and the stream consumer reads by name.
 */
package com.rallavex.rpp.networkconfig.centos.ip.rule;

public interface RuleComponentConstants {
    /**
     * Matches the leading 'N:' priority of a listing line, such as '0:'.
     */
    public static final String PRIO_REGEX = "^(?<prioval>[0-9]*):[ \t]*.*$";

    public static final String FROM_REGEX = " *from *(?<from>all|[a-f0-9\\.:]*)(/(?<fromlen>[0-9]*))? *.*$";
    public static final String FWMARK_REGEX = "( *fwmark *(?<fwmark>[a-z0-9]*)) *.*$";
    public static final String IIF_REGEX = "( *iif *(?<iif>[a-zA-Z_\\-\\.0-9]*)) *.*$";

    public static final String PREF_REGEX = " *(?<prioname>prio|(pref(erence)?)) *(?<prioval>[0-9]*) *.*$";
    public static final String TABLE_REGEX = " *(?<tablename>lookup|table) *(?<tableval>[a-z0-9]*) *.*$";
    /**
     * The two spaces require at least one space after 'to'; otherwise a line starting with 'tos'
     * would match TO, which is tried first, with an empty address.
     */
    public static final String TO_REGEX = " *to  *(?<to>all|[a-f0-9\\.:]*)(/(?<tolen>[0-9]*))? *.*$";
    public static final String TOS_REGEX = "( *tos *(?<tos>[a-z0-9\\-]*)) *.*$";
    public static final String TYPE_REGEX = "( *(?<type>blackhole|prohibit|unreachable|masquerade)) *.*$";

    /**
     * Order matters: the parser handles groups in this declaration order, so a keyword or address
     * must come before its value or mask.
     */
    public enum GroupName {
        from,
        fromlen,
        fwmark,
        iif,
        prioname,
        prioval,
        tablename,
        tableval,
        to,
        tolen,
        tos,
        type,
    }
}
