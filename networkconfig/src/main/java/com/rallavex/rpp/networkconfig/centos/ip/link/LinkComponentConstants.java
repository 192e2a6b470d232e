/*
 * Holds one regular expression per field of an ip link line, plus the enum whose constant names
 * double as the regex group names, so the parser fetches a capture with group(name()). Each regex
 * is anchored at the start, captures its field, and lets the rest of the line follow through .*$,
 * so matches() succeeds on any line that begins with that field.
 */
package com.rallavex.rpp.networkconfig.centos.ip.link;

public interface LinkComponentConstants
{
    enum GroupName
    {
        brd,
        dev,
        flags,
        hwaddr,
        index,
        linesep,
        link,
        master,
        mtu, 
        qdisc,
        qlen,        
        state
    }

    String BRD_REGEX = "^" + GroupName.brd + " *(?<" + GroupName.brd + ">[0-9a-z:\\.]*).*$";
    String DEVICE_REGEX = "^(?<" + GroupName.dev + ">[a-zA-Z0-9_\\-\\.@]*):.*$";
    String MASTER_REGEX = "^" + GroupName.master + " *(?<" + GroupName.master + ">[a-zA-Z0-9_\\-]*).*$";
    String FLAGS_REGEX = "^<(?<" + GroupName.flags + ">[A-Z,_-]*)>.*$";
    String HWADDR_REGEX = "^(?<" + GroupName.hwaddr + ">[a-fA-f0-9:]*).*$";
    /**
     * INDEX and HWADDR use * and so match even when their field is absent; the index capture keeps
     * its colon, e.g. '2:'.
     */
    String INDEX_REGEX = "^(?<" + GroupName.index + ">[0-9:]*).*$";
    String LINESEP_REGEX = "^(?<" + GroupName.linesep + ">\\\\).*$";
    String LINK_REGEX = "^" + GroupName.link + "/(?<" + GroupName.link + ">[a-z]*).*$";
    String MTU_REGEX = "^" + GroupName.mtu + " *(?<" + GroupName.mtu +">[0-9-]*).*$";
    String QDISC_REGEX = "^" + GroupName.qdisc + " *(?<" + GroupName.qdisc + ">[a-z_]*).*$";
    String QLEN_REGEX = "^" + GroupName.qlen + " *(?<" + GroupName.qlen +">[0-9-]*).*$";
    /**
     * Only these four words are captured; the parser reduces LOWERLAYERDOWN to DOWN.
     */
    String STATE_REGEX = "^" + GroupName.state + " *(?<" + GroupName.state +">UP|DOWN|UNKNOWN|LOWERLAYERDOWN).*$";
}
