/*
 * Regular expressions for the tokens of one ip addr output line. Each is anchored at the start, so
 * it matches only the token now at the front of the remaining text. Named groups take their names
 * from GroupName. All but NAME end in .*$, which lets trailing text follow the token; NAME must
 * match the whole remaining text.
 */
package com.rallavex.rpp.networkconfig.centos.ip.addr;

public interface AddrComponentConstants {

    /**
     * Java named groups allow only letters and digits, which is why these constant names have no
     * underscores; their names are spliced directly into the patterns below.
     */
    public static enum GroupName {address, addresslen, brd, dev, family, index, linesep, name, preferredlft, scope, flags, validlft};

    public static final String VALID_LFT       = "valid_lft";
    public static final String PREFERRED_LFT   = "preferred_lft";

    /**
     * The quantifiers are *, so this and several other patterns also match with an empty group
     * when the token is absent.
     */
    public static final String INDEX_REGEX = "^(?<" + GroupName.index + ">[0-9:]*).*$";
    public static final String DEVICE_REGEX = "^(?<" + GroupName.dev + ">[a-zA-Z_\\-\\.0-9]*).*$";
    public static final String FAMILY_REGEX = "^(?<" + GroupName.family + ">inet[6]?).*$";
    public static final String ADDRESS_REGEX = "^(?<" + GroupName.address + ">[0-9\\.a-f:]*)(/(?<" + GroupName.addresslen + ">[0-9]*))?.*$";
    /**
     * Needs the literal word brd before the value and captures only digits and dots, so an IPv6
     * broadcast value is not captured.
     */
    public static final String BRD_REGEX = "^" + GroupName.brd + " *(?<" + GroupName.brd + ">[0-9\\.]*).*$";
    public static final String SCOPE_REGEX = "^" + GroupName.scope + " *(?<" + GroupName.scope + ">global|host|link|[0-9\\-]*).*$";
    public static final String FLAGS_REGEX = "^(?<" + GroupName.flags + ">(secondary|tentative|dynamic|deprecated)( (secondary|tentative|dynamic|deprecated))*).*$";

    public static final String NAME_REGEX = "^(?<" + GroupName.name + ">[a-zA-Z_\\-\\.0-9]*)$";

    /**
     * Matches a literal backslash at the front of the remaining text.
     */
    public static final String LINESEP_REGEX = "^(?<" + GroupName.linesep + ">\\\\).*$";
    public static final String VALID_LFT_REGEX = "^valid_lft *(?<" + GroupName.validlft + ">[a-z0-9]*).*$";
    public static final String PREFERRED_LFT_REGEX = "^preferred_lft *(?<" + GroupName.preferredlft + ">[a-z0-9]*).*$";
}
