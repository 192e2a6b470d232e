/*
 * Turns the text output of an ip link list command into interface objects. getStdoutConsumer wraps
 * stdout in an IpLinkStreamConsumer, whose consume reads one line per call and hands it to
 * parseIpCommandFormat. That method tries each LinkComponentPattern against the front of the
 * remaining line, passing each matched field to trimLine, and records name, type, state, mtu,
 * hardware address and master. Typed interfaces are appended to the shared ifaces list that
 * getReturnObject hands back. A sub-interface is instead attached to an earlier entry named by
 * parentName, a field set while parsing that same line.
 */
package com.rallavex.rpp.networkconfig.centos.ip.link;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpCommandParser;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.LoopbackInterface;
import com.rallavex.rpp.networkconfig.ip.link.NetworkInterfaceState;
import com.rallavex.rpp.networkconfig.ip.link.NetworkInterfaceType;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 *  Utility class for parsing ip command output from list such as
 *  # ip link list
 *  # ip link list dev eth1
 *  # ip link list dev bond0
 *
 */
// IP LINK list
//53: bond1.100@bond1: <BROADCAST,MULTICAST> mtu 1500 qdisc noop state DOWN 
//    link/ether 00:00:5e:00:53:01 brd ff:ff:ff:ff:ff:ff
//21: macvlan21: <BROADCAST,MULTICAST,PROMISC,NOTRAILERS,UP,LOWER_UP> mtu 1500 qdisc noqueue 
//    link/ether 00:00:5e:00:53:02 brd ff:ff:ff:ff:ff:ff
//1: lo: <LOOPBACK,UP,LOWER_UP> mtu 16436 qdisc noqueue 
//    link/loopback 00:00:00:00:00:00 brd 00:00:00:00:00:00
//2: eth0: <BROADCAST,MULTICAST,SLAVE,UP,LOWER_UP> mtu 1500 qdisc mq master bond0 state UP qlen 1000
//    link/ether 00:00:5e:00:53:03 brd ff:ff:ff:ff:ff:ff

public class IpLinkCommandParser extends AbstractIpCommandParser<List<TypedNetworkInterface>, IpLinkSelector>
{
    /**
     * The selector is kept by the superclass; it is handed to each stream consumer and used there
     * to build the command text.
     */
    public IpLinkCommandParser(IpLinkSelector selector)
    {
        super(selector);
    }

    @Override
    public StreamConsumer<List<TypedNetworkInterface>> getStdoutConsumer(InputStream stdout)
    {
        // Each call makes a new consumer with its own empty interface list, so results of separate
        // runs do not mix.
        return new IpLinkStreamConsumer(stdout, selector);
    }
    
    /**
     * Reads ip link output one line per consume call and keeps the parsed interfaces in ifaces;
     * implementing LinkComponentConstants lets the GroupName constants be used unqualified in the
     * switch below.
     */
    protected static final class IpLinkStreamConsumer extends StreamConsumer<List<TypedNetworkInterface>> implements LinkComponentConstants
    {
        private static final Logger LOG = LoggerFactory.getLogger(IpLinkStreamConsumer.class);
        
        /**
         * The placeholders are the raw input line, a reason and a detail value.
         */
        private static final String IGNORING_LINK_FMT = "Ignoring unrecognized link: [{}] {} {}";
        
        /**
         * State prefix stripped before the NetworkInterfaceState lookup, so LOWERLAYERDOWN maps to
         * DOWN.
         */
        private static final String LOWER_LAYER_PREFIX = "LOWERLAYER";
        
        /**
         * Top-level interfaces in the order their lines arrive; this is the list getReturnObject
         * returns, and sub-interfaces are hung on its entries.
         */
        private final List<TypedNetworkInterface> ifaces = new ArrayList<>();
        
        private BufferedReader reader;
        
        /** The parent named after the '@' of the last line parsed, e.g. bond1 for bond1.100@bond1 */
        private String parentName;
        
        protected IpLinkStreamConsumer(InputStream inputStream, IpLinkSelector selector)
        {
            // The command words from getCommand are joined by single spaces and passed up with the
            // stream; the reader below wraps the same stream using the platform default charset.
            super(Joiner.on(" ").join(AbstractIpCommandParser.getCommand(selector)), inputStream);
            reader = new BufferedReader(new InputStreamReader(inputStream));
        }
        
        @Override
        public void close()
        {
            // The reader is set to null only after a successful close, so a second close call
            // skips it; if closing fails, the error is logged and super.close still runs.
            if (reader != null)
            {
                try
                {
                    reader.close();
                    reader = null;
                }
                catch (IOException ioe)
                {
                    LOG.error("could not close reader", ioe);
                }
            }
            super.close();
        }

        @Override
        protected long consume() throws IOException
        {
            // Returns the line length, 0 for a blank line, or -1 once readLine reports end of
            // stream; lines that parse to null are still counted.
            String line = reader.readLine();
            
            if (line != null)
            {
                AbstractNetworkInterface iface = parseIpCommandFormat(line);
                
                if (iface != null)
                {
                    if (iface instanceof TypedNetworkInterface)
                    {
                        ifaces.add((TypedNetworkInterface)iface);
                    }
                    else if (iface instanceof SubInterface)
                    {
                        // A sub-interface is attached to the interface already collected that its
                        // line names after the '@', e.g. bond1.100@bond1 goes to bond1. If its parent
                        // comes later in the stream, the sub-interface is attached nowhere.
                        for (TypedNetworkInterface parent : ifaces)
                        {
                            // Every collected interface with a matching name receives the
                            // sub-interface. parentName was set while parsing this same line,
                            // because only a name containing '@' yields a SubInterface.
                            if (parent.getDeviceName().equals(parentName))
                            {
                                parent.addSubInterface((SubInterface)iface);
                            }
                        }
                    }
                }
                
                return line.length();
            }
            
            return -1;
        }
        
    
        /**
         * Builds one interface from a single line, or returns null for a tun/tap link or a line
         * that cannot be fully parsed. Header and link fields must share the line, as in the form
         * where a backslash joins them. For example, '2: eth0: <...> mtu 1500 qdisc mq master
         * bond0 state UP qlen 1000\ link/ether 00:00:5e:00:53:03 brd ...' gives eth0 with that
         * hardware address, mtu 1500, state UP, and master bond0 if its type is Ethernet. A header
         * line without its link part runs out before HWADDR is tried and is dropped.
         */
        private AbstractNetworkInterface parseIpCommandFormat(String inputLine)
        {
            if (inputLine == null)
            {
                return null;
            }
            
            String line = inputLine.trim();
            String deviceName = null;
            NetworkInterfaceType type = null;
            NetworkInterfaceState state = null;
            Integer mtu = null;
            String hwAddr = null;
            String master = null;
            boolean vlan = false;
            
            // Each pattern is tried once, in enum order, and every regex is anchored at the start,
            // so fields must come in the order INDEX, DEVICE, FLAGS, MTU, QDISC, MASTER, STATE,
            // QLEN, LINESEP, LINK, HWADDR, BRD; text left over after the last pattern rejects the
            // line.
            for (LinkComponentPattern componentPattern : LinkComponentPattern.values())
            {
                Matcher lineMatcher = componentPattern.getPatternMatcher(line);
                boolean matched = lineMatcher.matches();
                
                if (matched)
                {
                    for (LinkComponentConstants.GroupName group : componentPattern.getGroupNames())
                    {
                        // The named groups in the regexes are built from the GroupName constants,
                        // so name() fetches the matching capture.
                        String groupValue = lineMatcher.group(group.name());
                        
                        // skip groups that did not capture anything
                        if (groupValue == null)
                        {
                            continue;
                        }
                        else
                        {
                            groupValue = groupValue.trim();
                        }
            
                        switch (group)
                        {
                            case dev:
                                // INDEX has already taken e.g. '2:', so here 'eth0:' is cut, colon
                                // included.
                                line = trimLine(line, groupValue.concat(":"));
                                if (groupValue.contains("@"))
                                {
                                    vlan = true;
                                    // For bond1.100@bond1 this sets parentName to bond1; the field
                                    // is not cleared on lines without '@', but consume reads it
                                    // only for sub-interfaces, which come only from such lines.
                                    parentName = groupValue.substring(groupValue.indexOf('@') + 1);
                                }
                                // Drops the '@parent' suffix, so bond1.100@bond1 becomes
                                // bond1.100.
                                deviceName = groupValue.trim().replaceAll("@[a-zA-Z0-9_\\-]*$", "");
                                if (null != deviceName) {
                                    String lcDevName = deviceName.toLowerCase();
                                    // This is a substring test on the lowercased name, so any name
                                    // containing tun or tap, e.g. tunl0 or tap3, is skipped with
                                    // only a trace log.
                                    if (lcDevName.contains("tun") || lcDevName.contains("tap")) {
                                        LOG.trace("ignore tun/tap link[{}] in:{}", deviceName, line);
                                        // return NULL for ignored items
                                        return null;
                                    }
                                }
                                
                                break;
                            case link:
                                line = trimLine(line, group.name().concat("/"), groupValue);
                                
                                try
                                {
                                    // if bond instance
                                    if ((deviceName != null) && (deviceName.matches("bond[0-9]+")))
                                    {
                                        // Relies on DEVICE having run earlier in the same loop;
                                        // bond0 or bond12 count as bonds whatever follows link/,
                                        // while bond1.100 does not, because matches needs the
                                        // whole name to fit.
                                        type = NetworkInterfaceType.Bond;
                                    }
                                    else
                                    {
                                        // If fromAlias throws IllegalArgumentException for the
                                        // text after link/, the catch below drops the whole line.
                                        type = NetworkInterfaceType.fromAlias(groupValue);
                                    }
                                }
                                catch (IllegalArgumentException iae)
                                {
                                    LOG.warn(IGNORING_LINK_FMT, inputLine, "invalid interface type", groupValue);
                                    // abort due to unrecognized group value
                                    return null;
                                }
                                
                                break;
                            case state:
                                line = trimLine(line, group.name(), groupValue);
                                try
                                {
                                    // strip the LOWERLAYER prefix, e.g. LOWERLAYERDOWN -> DOWN
                                    groupValue = groupValue.toUpperCase();
                                    if (groupValue.startsWith(LOWER_LAYER_PREFIX))
                                    {
                                        groupValue = groupValue.replace(LOWER_LAYER_PREFIX, "");
                                    }
                                    
                                    // A word with no matching constant is only logged; the line is
                                    // still kept, with state left unset.
                                    state = NetworkInterfaceState.valueOf(groupValue);
                                }
                                catch (IllegalArgumentException iae)
                                {
                                    LOG.warn("Ignoring unrecognized state [{}]", groupValue);
                                }
                                
                                break;
                            case brd:
                                line = trimLine(line, group.name(), groupValue);
                                break;
                            case flags:
                                line = trimLine(line, "<".concat(groupValue).concat(">"));
                                break;
                            case index:
                                line = trimLine(line, groupValue);
                                break;
                            case linesep:
                                line = trimLine(line, "\\\\");
                                break;
                            case hwaddr:
                                line = trimLine(line, groupValue);
                                hwAddr = groupValue;
                                break;
                            case master:
                                line = trimLine(line, group.name(), groupValue);
                                master = groupValue;
                                break;
                            case mtu:
                                line = trimLine(line, group.name(), groupValue);
                                
                                try
                                {
                                    // Integer.valueOf throws NumberFormatException, a subclass of
                                    // IllegalArgumentException, for text such as '' or '-' that
                                    // the mtu regex allows; mtu then stays null and the line is
                                    // kept.
                                    mtu = Integer.valueOf(groupValue);
                                }
                                catch (IllegalArgumentException iae)
                                {
                                    LOG.warn("Ignoring unrecognized mtu [{}]", groupValue);
                                    // no action
                                }
                                
                                break;
                            case qdisc:
                        
                                line = trimLine(line, group.name(), groupValue);
                                break;
                            case qlen:
                                line = trimLine(line, group.name(), groupValue);
                                break;
                        }
                    }
                    
                    // if line now is empty, no need to continue
                    if (line.isEmpty())
                    {
                        break;
                    }
                }
            }
            
            // Any text that no pattern consumed rejects the whole line.
            if (!line.isEmpty())
            {
                LOG.warn(IGNORING_LINK_FMT, inputLine, "Unexpected fields:", "[" + line + "]");
                return null;
            }
            
            // The checks run in this order, which decides the logged reason: name first, then
            // hardware address, then type.
            if ((deviceName == null) || (deviceName.trim().isEmpty()))
            {
                LOG.warn(IGNORING_LINK_FMT, inputLine, "missing device name", "");
                return null;
            }
            
            if (hwAddr == null)
            {
                LOG.warn(IGNORING_LINK_FMT, inputLine, "missing hardware address", "");
                return null;
            }
            
            if (type == null)
            {
                LOG.warn(IGNORING_LINK_FMT, inputLine, "missing type", "");
                
                return null;
            }

            AbstractNetworkInterface iface = null;
            // Any name with '@' becomes a SubInterface whatever its link type, so its hardware
            // address and master are not stored; only state and mtu are applied below.
            if (vlan)
            {
                iface = new SubInterface(deviceName);
                ((SubInterface)iface).setVlan(true);
            } else {
                switch (type)
                {
                    case Bond:
                        Integer bondNum;
                        try
                        {
                            // bond12 gives 12. If the Bond type came from fromAlias rather than
                            // the name check, a name that is not bond plus digits fails to parse
                            // here and the line is dropped.
                            bondNum = Integer.valueOf(deviceName.replaceFirst("bond", ""));
                        }
                        catch (IllegalArgumentException iae)
                        {
                            LOG.warn(IGNORING_LINK_FMT, inputLine, "Invalid bond number in device name:", deviceName);
                            
                            return null;
                        }
                        iface = new BondInterface(bondNum);
        
                        break;
                    case Ethernet:
                        // Only Ethernet links record a master; a master field on other types is
                        // parsed but discarded.
                        iface = new EthernetInterface(deviceName, hwAddr);
                        // get master to set slave / master
                        if (master != null)
                        {
                            ((EthernetInterface)iface).setSlave(true);
                            ((EthernetInterface)iface).setMaster(master);
                        }
        
                        break;
                    case Loopback:
                        // Loopback takes neither the device name nor the hardware address from the
                        // line, though both were still required to pass the checks above.
                        iface = new LoopbackInterface();
        
                        break;
                    default:
                        LOG.warn(IGNORING_LINK_FMT, inputLine, "Unexpected interface type:", type.name());
                        
                        return null;
                }
            }

            // state and mtu are optional; a missing or unparsable value leaves the setter
            // uncalled.
            if (state != null)
            {
                iface.setState(state);
            }
            
            if (mtu != null)
            {
                iface.setMtu(mtu);
            }
            
            return iface;
        }

        @Override
        protected List<TypedNetworkInterface> getReturnObject()
        {
            // Returns the live list filled by consume, not a copy, so it keeps growing if read
            // before the stream ends.
            return ifaces;
        }
    }
}
