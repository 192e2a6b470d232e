/*
 * Turns the text of an ip rule listing into RoutingRule objects. The parser hands each stdout
 * stream to a new IpRuleStreamConsumer, whose consume reads one line per call and passes it to
 * parseRule. parseRule keeps trying every RuleComponentPattern against what is left of the line,
 * stores each component it recognises and trims that text off. It builds a rule only when the
 * whole line was consumed and both a priority and a table were found. Accepted rules collect in
 * one list per consumer, which getReturnObject returns; RuleScriptParser also uses this consumer
 * on single script lines.
 */
package com.rallavex.rpp.networkconfig.centos.ip.rule;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpCommandParser;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.route.RouteTableNameManager;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.ip.TypeOfService;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRouteType;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpRuleCommandParser extends AbstractIpCommandParser<List<RoutingRule>, IpRuleSelector> {

    /**
     * Uses a LIST selector with no options.
     */
    public IpRuleCommandParser() {
        this(new IpRuleSelector(IpAction.LIST));
    }

    public IpRuleCommandParser(IpRuleSelector selector) {
        super(selector);
    }

    @Override
    public StreamConsumer<List<RoutingRule>> getStdoutConsumer(InputStream stdout) {
        // Every call builds a fresh consumer with its own list, so rules from separate streams
        // never mix.
        return new IpRuleStreamConsumer(stdout, selector);
    }

    /**
     * Reads rules from a stream line by line; RuleScriptParser in this package also builds one
     * directly over a one-line stream.
     */
    protected static final class IpRuleStreamConsumer extends StreamConsumer<List<RoutingRule>> {

        private static final Logger LOG = LoggerFactory.getLogger(IpRuleStreamConsumer.class);

        /**
         * Format for one bad value, giving the raw line, the kind of value and the value; the rule
         * itself can still be built unless the value was the priority or the table.
         */
        private static final String IGNORING_VALUE_FMT = "While parsing [{}], encountered {}: {}";
        /**
         * Format for dropping a whole line, with the reason appended.
         */
        private static final String IGNORING_RULE_FMT = "Ignoring rule: [{}], {}";

        /**
         * Not final so close can null it; a second close then goes straight to super.close().
         */
        private BufferedReader reader;

        /**
         * Every accepted rule is added here, and getReturnObject returns this same list.
         */
        private final List<RoutingRule> rules = new ArrayList<>();

        protected IpRuleStreamConsumer(InputStream inputStream, IpRuleSelector selector) {
            // The ip command words built from the selector are joined with spaces and given to
            // StreamConsumer together with the stream.
            super(Joiner.on(" ").join(AbstractIpCommandParser.getCommand(selector)),
                    inputStream);
            // No charset is given, so the bytes are decoded with the platform default.
            reader = new BufferedReader(new InputStreamReader(inputStream));
        }

        @Override
        public void close() {
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException ioe) {
                    // If closing fails, the reader stays non-null and only this log entry records
                    // it; super.close() still runs.
                    LOG.error("could not close reader", ioe);
                }
            }

            super.close();
        }

        /**
         * Returns null instead of throwing for any line it cannot use: a null or blank line,
         * leftover text no pattern recognises, or a missing priority or table. For '0: from all
         * lookup local', PRIO supplies prio 0, FROM supplies 'all' and so leaves fromAddress null,
         * and TABLE supplies 'local', which is not a number and is resolved by name through
         * RouteTableNameManager.
         */
        private RoutingRule parseRule(String inputLine) throws UnknownHostException {

            // A working copy that shrinks as components are trimmed off; inputLine stays whole for
            // the log messages.
            String line = inputLine;

            if (line == null) {
                return null;
            }

            LOG.trace("Attempting to parse routing rule [{}]", line);

            // Each component starts as null so the code after the loop can tell which ones the
            // line supplied.
            String deviceName = null;
            NetworkRouteType type = null;
            InetAddress fromAddress = null;
            Integer fromMask = null;
            Integer prio = null;
            InetAddress toAddress = null;
            Integer toMask = null;
            TypeOfService tos = null;
            Integer fwmark = null;
            Integer table = null;

            // keep iterating until the entire input line has been parsed.  This way, different values that can appear
            // in any particular order will be retained
            outer:
            while (!line.isEmpty()) {
                // Set when a pattern yields a non-null group on this pass; without one, nothing
                // was consumed, and another pass would only repeat the same failed matches.
                boolean foundMatch = false;
                // Patterns are tried in enum declaration order, and each pattern after a match
                // sees the already trimmed line, so one pass can consume several components.
                for (RuleComponentPattern rcp : RuleComponentPattern.values()) {
                    Matcher lineMatcher = rcp.getPatternMatcher(line);
                    // matches() needs the whole remaining string to fit, but every pattern ends in
                    // .*, so in effect it tests whether the line starts with that component.
                    boolean matched = lineMatcher.matches();

                    if (matched) {

                        // EnumSet iterates in GroupName declaration order, so a keyword group is
                        // handled before its value and an address before its mask length.
                        for (RuleComponentConstants.GroupName group : rcp.getGroupNames()) {
                            // Groups are read from this matcher even after line has been trimmed,
                            // because the matcher keeps the text it was created on.
                            String groupValue = lineMatcher.group(group.toString());

                            // An optional group that took no part in the match, such as an absent
                            // mask length, comes back null and is skipped.
                            if (groupValue == null) {
                                continue;
                            }
                            // else

                            groupValue = groupValue.trim();
                            foundMatch = true;

                            switch (group) {
                                case from:
                                    line = trimLine(line, group.toString(), groupValue);
                                    String fromAddressValue = groupValue;
                                    if ("all".equals(fromAddressValue)) {
                                        // "all" is ok, but we leave the value as "null"
                                        break;
                                    }

                                    try {
                                        // An unusable value only logs a warning and leaves
                                        // fromAddress null; the rule can still be built without
                                        // it.
                                        fromAddress = InetAddress.getByName(fromAddressValue);
                                    } catch (UnknownHostException e) {
                                        LOG.warn(IGNORING_VALUE_FMT, inputLine, "invalid from address", fromAddressValue);
                                    }
                                    break;
                                case fromlen:
                                    // '/' is passed where the other cases pass a keyword, because
                                    // the mask length follows a slash rather than a word.
                                    line = trimLine(line, "/", groupValue);
                                    String lenValue = groupValue;
                                    try {
                                        fromMask = Integer.valueOf(lenValue);
                                    } catch (IllegalArgumentException e) {
                                        LOG.warn(IGNORING_VALUE_FMT, inputLine, "invalid from address mask length ", lenValue);
                                    }
                                    break;
                                case fwmark:
                                    line = trimLine(line, group.toString(), groupValue);
                                    String fwmarkValue = groupValue;
                                    try {
                                        // decode accepts decimal, 0x-prefixed hex and leading-zero
                                        // octal, so '0x1f' and '31' both give 31.
                                        fwmark = Integer.decode(fwmarkValue);
                                    } catch (IllegalArgumentException e) {
                                        LOG.warn(IGNORING_VALUE_FMT, inputLine, "invalid fwmark", fwmarkValue);
                                    }
                                    break;
                                case iif:
                                    line = trimLine(line, group.toString(), groupValue);
                                    deviceName = groupValue;
                                    if (deviceName != null) {
                                        deviceName = deviceName.trim();
                                    }
                                    break;
                                case prioname:
                                    line = trimLine(line, groupValue);
                                    // the priority value is handled on the next cycle
                                    break;
                                case prioval:
                                    // In the leading 'N:' form the colon follows the value, so it
                                    // is passed after the value.
                                    line = trimLine(line, groupValue, ":");
                                    String prioValue = groupValue;
                                    try {
                                        prio = Integer.valueOf(prioValue);
                                    } catch (IllegalArgumentException e) {
                                        LOG.warn(IGNORING_VALUE_FMT, inputLine, "invalid priority", prioValue);
                                    }
                                    break;
                                case tablename:
                                    line = trimLine(line, groupValue);
                                    // the table value is handled on the next cycle
                                    break;
                                case tableval:
                                    line = trimLine(line, groupValue);
                                    String tableValue = groupValue;
                                    try {
                                        // A numeric value such as '254' is used as it stands;
                                        // anything else falls to the name lookup in the catch.
                                        table = Integer.valueOf(tableValue);
                                    } catch (IllegalArgumentException e) {
                                        // not a number, so look it up as a named route table
                                        if (!RouteTableNameManager.getInstance().containsKey(tableValue)) {
                                            // An unknown table name leaves table null, and the
                                            // check after the loop then drops the whole rule.
                                            LOG.warn(IGNORING_VALUE_FMT, inputLine, "invalid route table", tableValue);
                                        } else {
                                            table = RouteTableNameManager.getInstance().get(tableValue);
                                        }
                                    }
                                    break;
                                case to:
                                    line = trimLine(line, group.toString(), groupValue);
                                    String toAddressValue = groupValue;
                                    if ("all".equals(toAddressValue)) {
                                        // "all" is ok, but we leave the value as "null"
                                        break;
                                    }

                                    try {
                                        toAddress = InetAddress.getByName(toAddressValue);
                                    } catch (UnknownHostException e) {
                                        LOG.warn(IGNORING_VALUE_FMT, inputLine, "invalid to address", toAddressValue);
                                    }
                                    break;
                                case tolen:
                                    line = trimLine(line, "/", groupValue);
                                    // Reuses the lenValue declared in the fromlen case, since all
                                    // cases of a switch share one scope.
                                    lenValue = groupValue;
                                    try {
                                        toMask = Integer.valueOf(lenValue);
                                    } catch (IllegalArgumentException e) {
                                        LOG.warn(IGNORING_VALUE_FMT, inputLine, "invalid to address mask length ", lenValue);
                                    }
                                    break;
                                case tos:
                                    // type of service: tos
                                    line = trimLine(line, group.toString(), groupValue);
                                    String tosValue = groupValue;
                                    try {
                                        // Upper-casing and turning '-' into '_' maps the listed
                                        // text onto enum constant names, so 'a-b' becomes 'A_B';
                                        // any name with no constant makes valueOf throw
                                        // IllegalArgumentException.
                                        tos = TypeOfService.valueOf(tosValue.toUpperCase().replaceAll("-", "_"));
                                    } catch (IllegalArgumentException e) {
                                        LOG.warn(IGNORING_VALUE_FMT, inputLine, "Invalid type of service (tos)", tosValue);
                                    }
                                    break;
                                case type:
                                    // A rule type has no keyword in front of it, so only the value
                                    // itself is trimmed.
                                    line = trimLine(line, groupValue);
                                    String typeValue = groupValue;
                                    try {
                                        type = NetworkRouteType.valueOf(typeValue.toUpperCase());
                                    } catch (IllegalArgumentException e) {
                                        LOG.warn(IGNORING_VALUE_FMT, inputLine, "invalid rule type", typeValue);
                                    }
                                    break;
                                default:

                            }
                        }
                    }
                }

                if (!foundMatch) {
                    // can't match anything, so punt
                    break outer;
                }
            }

            RoutingRule entry = null;
            // Leftover text means part of the line went unrecognised, so the rule is rejected
            // rather than built from a partial reading.
            if (!line.isEmpty()) {
                LOG.warn(IGNORING_RULE_FMT, inputLine, "no more matching rule components: [" + line + "]");
                return entry;
            }

            // Priority and table are the two values the RoutingRule constructor takes; every other
            // component is optional.
            if (prio == null) {
                LOG.warn(IGNORING_RULE_FMT, inputLine, "missing priority value");
                return entry;
            }

            if (table == null) {
                LOG.warn(IGNORING_RULE_FMT, inputLine, "missing route table");
                return entry;
            }

            entry = new RoutingRule(prio, table);

            // A mask is used only together with an address, so a mask after 'from all' is dropped.
            if (fromAddress != null) {
                NetworkAddress from = new NetworkAddress(fromAddress, NetworkAddressType.PRIMARY);
                if (fromMask != null) {
                    from = new NetworkAddress(fromAddress, fromMask, NetworkAddressType.PRIMARY);
                }
                entry.setFromAddress(from);
            }

            if (toAddress != null) {
                NetworkAddress to = new NetworkAddress(toAddress, NetworkAddressType.PRIMARY);
                if (toMask != null) {
                    to = new NetworkAddress(toAddress, toMask, NetworkAddressType.PRIMARY);
                }
                entry.setToAddress(to);
            }

            if (tos != null) {
                entry.setTos(tos);
            }

            if (fwmark != null) {
                entry.setFwMark(fwmark);
            }

            if (deviceName != null) {
                entry.setDeviceName(deviceName);
            }

            if (type != null) {
                entry.setRuleType(type);
            }

            LOG.trace("Successfully parsed {}", entry);

            return entry;
        }

        /**
         * Handles one line per call and returns its length in characters, 0 for a blank line
         * (which yields no rule), or -1 once readLine reports end of stream; a line that fails to
         * parse still returns its length.
         */
        @Override
        protected long consume() throws IOException {
            String line = reader.readLine();

            if (line != null) {
                RoutingRule entry = parseRule(line);
                if (entry != null) {
                    rules.add(entry);
                }
                return line.length();
            }

            return -1L;
        }

        @Override
        protected List<RoutingRule> getReturnObject() {
            // Returns the live list, not a copy, so later consume calls keep adding to what a
            // caller already holds.
            return rules;
        }
    }

}
