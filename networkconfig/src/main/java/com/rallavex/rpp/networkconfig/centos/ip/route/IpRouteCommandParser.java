/*
 * Turns the text output of an ip route command into NetworkRoute objects. The parser hands out an
 * IpRouteStreamConsumer for the command's stdout. Each consume call reads one line,
 * parseIpCommandFormat turns it into a route or null, and non-null routes collect in a list that
 * getReturnObject returns. Parsing tries each RouteComponentPattern once, in declaration order,
 * and consumes matched fields from the line. A line with text left over, or with a bad target,
 * mask length, type, via address or table, is logged and dropped; a bad value in most other fields
 * only leaves that field unset.
 */
package com.rallavex.rpp.networkconfig.centos.ip.route;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpCommandParser;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressScope;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRouteHopFlag;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRouteProtocol;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRouteType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpRouteCommandParser extends AbstractIpCommandParser<List<NetworkRoute>, IpRouteSelector> {

    /**
     * Maps route table names to numeric ids for table fields that are not plain integers. It is
     * static, so every parser and consumer shares it, and a name missing from it makes the parse
     * drop that route.
     */
    protected static Map<String, Integer> routeTableNameManager = RouteTableNameManager.getInstance();

    /**
     * Replaces the shared name-to-id map for all parsers at once, including consumers already in
     * use, because they read the static field at parse time rather than keeping their own
     * reference.
     */
    protected static void setRouteTableNameManager(Map<String, Integer> mgr) {
        routeTableNameManager = mgr;
    }

    public IpRouteCommandParser(IpRouteSelector selector) {
        super(selector);
    }

    @Override
    public StreamConsumer<List<NetworkRoute>> getStdoutConsumer(InputStream stdout) {
        // The consumer's constructor uses the selector only to build the command text; setSelector
        // is what stores it for the table-id fallback in getSelectedTableId, so both steps are
        // needed.
        IpRouteStreamConsumer consumer = new IpRouteStreamConsumer(stdout, selector);
        consumer.setSelector(selector);
        return consumer;
    }

    /**
     * Reads the command's stdout one line per consume call, keeps every parsed route in routes for
     * the life of the consumer, and owns the reader it closes in close.
     */
    protected static final class IpRouteStreamConsumer extends StreamConsumer<List<NetworkRoute>> implements RouteComponentConstants {

        private static final Logger LOG = LoggerFactory.getLogger(IpRouteStreamConsumer.class);
        /**
         * Three placeholders: the raw input line, a short reason, and the offending value.
         */
        private static final String IGNORING_ROUTE_FMT = "Ignoring unrecognized route: [{}] {} {}";
        private BufferedReader reader;
        private final List<NetworkRoute> routes = new ArrayList<>();
        /**
         * Null until setSelector is called; with a null selector no fallback table id is applied.
         */
        private IpRouteSelector selector;

        /**
         * getCommand's parts are joined with single spaces into the command text handed to the
         * base class; the reader wraps the same stream and, with no charset given, decodes with
         * the platform default.
         */
        protected IpRouteStreamConsumer(InputStream inputStream, IpRouteSelector selector) {
            super(Joiner.on(" ").join(getCommand(selector)), inputStream);
            this.reader = new BufferedReader(new InputStreamReader(inputStream));
        }

        public void setSelector(IpRouteSelector selector) {
            this.selector = selector;
        }

        @Override
        public void close() {
            // reader is nulled only after a successful close, so a second call skips it; if
            // closing fails the error is logged and the base class is still closed.
            if (reader != null) {
                try {
                    this.reader.close();
                    this.reader = null;
                } catch (IOException ioe) {
                    LOG.error("could not close reader", ioe);
                }
            }
            super.close();
        }

        /**
         * Builds one route from one output line, or returns null when the line is null, not fully
         * consumed, or has an invalid required field. All fields go into locals first and are
         * copied onto the route only after the whole line is consumed and a target or usable
         * default hop exists, so an early exit never leaves a half-filled route. Since route is
         * still null at every early return, return route there returns null.
         */
        private NetworkRoute parseIpCommandFormat(String inputLine) throws UnknownHostException {
            if (inputLine == null) {
                return null;
            }
            // Trimming keeps surrounding whitespace from defeating the final check that the line
            // was fully consumed.
            String line = inputLine.trim();
            LOG.trace("Attempting to parse IP route command format [{}]", line);

            NetworkRoute route = null;

            NetworkRoute.NetworkRouteHop hop = null;
            NetworkRoute.NetworkRouteHop nextHop = null;
            NetworkRouteType routeType = null;
            boolean isDefaultRoute = false;
            Boolean lockMtu = null;
            InetAddress targetAddress = null;
            Integer targetMaskLen = null;
            Integer tableId = null;
            NetworkRouteProtocol protocol = null;
            NetworkAddressScope scope = null;
            InetAddress srcAddress = null;
            Integer metric = null;
            Integer mtu = null;
            Integer rtt = null;
            Integer rttVar = null;
            Integer expires = null;
            TimeUnit expiresUnit = null;
            TimeUnit rttUnit = null;
            TimeUnit rttVarUnit = null;
            Integer cwnd = null;
            Integer advmss = null;
            Long hopLimit = null;
            Boolean equalize = null;

            // Each pattern gets exactly one try, in enum order, against whatever is left of the
            // line, and matches() needs the whole remaining text to fit. A field that no pattern
            // consumes stays in line and causes rejection after the loop.
            for (RouteComponentPattern rcp : RouteComponentPattern.values()) {
                Matcher lineMatcher = rcp.getPatternMatcher(line);
                boolean matched = lineMatcher.matches();
                if (matched) {
                    // Stays true when the pattern matched but captured nothing, which happens with
                    // patterns whose groups are all optional; such a match neither trims the line
                    // nor creates a hop.
                    boolean passiveMatch = true;
                    // These hop parts are reset for every pattern, so values from the HOP match
                    // cannot leak into the NEXTHOP hop or the other way round.
                    InetAddress viaAddress = null;
                    Integer weight = null;
                    String deviceName = null;
                    NetworkRouteHopFlag hopflag = null;

                    // Matcher.group(String) throws IllegalArgumentException when the pattern has
                    // no group of that name, so every name a pattern lists must exist in its
                    // regex; a null value means that optional group took no part in the match.
                    for (GroupName group : rcp.getGroupNames()) {
                        String groupValue = lineMatcher.group(group.name());
                        if (groupValue == null) {
                            continue;
                        }
                        passiveMatch = false;
                        groupValue = groupValue.trim();

                        switch (group) {
                            case dev: {
                                // Keyword fields pass both the keyword and the value to trimLine,
                                // while bare fields such as hopflag or target pass only the value,
                                // matching how each appears in the text.
                                line = trimLine(line, group.name(), groupValue);
                                deviceName = groupValue.trim();
                                break;
                            }
                            case hopflag: {
                                line = trimLine(line, groupValue);
                                try {
                                    // Lookups upper-case the text before valueOf, so the enum
                                    // constant must be the upper-case form; an unknown flag is
                                    // logged and the hop is built without it.
                                    hopflag = NetworkRouteHopFlag.valueOf(groupValue.toUpperCase());
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized hop flag [{}]", groupValue);
                                }
                                break;
                            }
                            case target: {
                                line = trimLine(line, groupValue);
                                // default sets only the flag and leaves targetAddress null, so the
                                // route is later built from the hop; this break leaves the switch,
                                // not the group loop.
                                if ("default".equals(groupValue)) {
                                    isDefaultRoute = true;
                                    break;
                                }
                                try {
                                    // A literal address is checked for format only; a failure
                                    // drops the whole line because no route can be built without
                                    // its target.
                                    targetAddress = InetAddress.getByName(groupValue);
                                } catch (UnknownHostException e) {
                                    LOG.warn(IGNORING_ROUTE_FMT, inputLine, "invalid address", groupValue);
                                    return route;
                                }
                                break;
                            }
                            case targetlen: {
                                // The slash goes to trimLine along with the length because
                                // TARGET_REGEX captures the length without it; a non-numeric
                                // length drops the line.
                                line = trimLine(line, "/", groupValue);
                                try {
                                    targetMaskLen = Integer.valueOf(groupValue);
                                } catch (NumberFormatException e) {
                                    LOG.warn(IGNORING_ROUTE_FMT, inputLine, "Invalid mask length ", groupValue);
                                    return route;
                                }
                                break;
                            }
                            case type: {
                                line = trimLine(line, groupValue);
                                try {
                                    // Unlike proto or scope, an unknown route type rejects the
                                    // whole line instead of being skipped.
                                    routeType = NetworkRouteType.valueOf(groupValue.toUpperCase());
                                } catch (IllegalArgumentException e) {
                                    LOG.warn(IGNORING_ROUTE_FMT, inputLine, "Invalid route type ", groupValue);
                                    return route;
                                }
                                break;
                            }
                            case via: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    viaAddress = InetAddress.getByName(groupValue);
                                } catch (UnknownHostException e) {
                                    LOG.warn(IGNORING_ROUTE_FMT, inputLine, "invalid address", groupValue);
                                    return route;
                                }
                                break;
                            }
                            case weight: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    // NumberFormatException extends IllegalArgumentException, so
                                    // these catches cover non-numeric and out-of-range text; the
                                    // field simply stays null and parsing continues.
                                    weight = Integer.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized weight [{}]", groupValue);
                                }
                                break;
                            }
                            case cwnd: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    cwnd = Integer.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized cwnd [{}]", groupValue);
                                }
                                break;
                            }
                            case advmss: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    advmss = Integer.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized advmss [{}]", groupValue);
                                }
                                break;
                            }
                            case error: {
                                //ignore
                                line = trimLine(line, group.name(), groupValue);
                                break;
                            }
                            case hoplimit: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    hopLimit = Long.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized hoplimit [{}]", groupValue);
                                }
                                break;
                            }
                            case metric: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    metric = Integer.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized metric [{}]", groupValue);
                                }
                                break;
                            }
                            case linejoin: {
                                line = trimLine(line, "\\\\");
                                break;
                            }
                            case cache: {
                                // Only the keyword is consumed; the cache marker adds nothing to
                                // the route.
                                line = trimLine(line, group.name());
                                break;
                            }
                            case expires: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    expires = Integer.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized expires [{}]", groupValue);
                                }
                                break;
                            }
                            case mtu: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    mtu = Integer.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized mtu [{}]", groupValue);
                                    break;
                                }
                                break;
                            }
                            case proto: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    protocol = NetworkRouteProtocol.valueOf(groupValue.toUpperCase());
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized route protocol [{}]", groupValue);
                                }
                                break;
                            }
                            case rtt: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    rtt = Integer.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized rtt [{}]", groupValue);
                                    break;
                                }
                                break;
                            }
                            case rttvar: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    rttVar = Integer.valueOf(groupValue);
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized rttvar [{}]", groupValue);
                                }
                                break;
                            }
                            case scope: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    scope = NetworkAddressScope.valueOf(groupValue.toUpperCase());
                                } catch (IllegalArgumentException e) {
                                    LOG.warn("Ignoring unrecognized scope [{}]", groupValue);
                                }
                                break;
                            }
                            case src: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    srcAddress = InetAddress.getByName(groupValue);
                                } catch (IllegalArgumentException ipe) {
                                    LOG.warn("Ignoring invalid src address [{}]", groupValue);
                                }
                                break;
                            }
                            case table: {
                                line = trimLine(line, group.name(), groupValue);
                                try {
                                    tableId = Integer.valueOf(groupValue);
                                } catch (NumberFormatException ine) {
                                    // input is not an int - look up the table id by its name
                                    tableId = routeTableNameManager.get(groupValue);
                                }
                                // A name with no entry in routeTableNameManager leaves null here,
                                // which rejects the line rather than falling back to the
                                // selector's table.
                                if (tableId == null) {
                                    LOG.warn(IGNORING_ROUTE_FMT, inputLine, "Invalid table", groupValue);
                                    return route;
                                }
                                break;
                            }
                            case lockmtu: {
                                line = trimLine(line, groupValue);
                                lockMtu = "lock".equals(groupValue);
                                break;
                            }
                            case expiresunit: {
                                line = trimLine(line, groupValue);
                                // Only s, sec, secs, ms, msec and msecs are recognised; any other
                                // unit is logged and leaves the unit null.
                                if (groupValue.equals("s") || groupValue.equals("sec") || groupValue.equals("secs")) {
                                    expiresUnit = TimeUnit.SECONDS;
                                } else if (groupValue.equals("ms") || groupValue.equals("msec") || groupValue.equals("msecs")) {
                                    expiresUnit = TimeUnit.MILLISECONDS;
                                } else {
                                    LOG.warn("Ignoring unrecognized rtt unit [{}]", groupValue);
                                }
                                break;
                            }
                            case rttunit: {
                                line = trimLine(line, groupValue);
                                if (groupValue.equals("s") || groupValue.equals("sec") || groupValue.equals("secs")) {
                                    rttUnit = TimeUnit.SECONDS;
                                } else if (groupValue.equals("ms") || groupValue.equals("msec") || groupValue.equals("msecs")) {
                                    rttUnit = TimeUnit.MILLISECONDS;
                                } else {
                                    LOG.warn("Ignoring unrecognized rtt unit [{}]", groupValue);
                                }
                                break;
                            }
                            case rttvarunit: {
                                line = trimLine(line, groupValue);
                                if (groupValue.equals("s") || groupValue.equals("sec") || groupValue.equals("secs")) {
                                    rttVarUnit = TimeUnit.SECONDS;
                                } else if (groupValue.equals("ms") || groupValue.equals("msec") || groupValue.equals("msecs")) {
                                    rttVarUnit = TimeUnit.MILLISECONDS;
                                } else {
                                    LOG.warn("Ignoring unrecognized rttvar unit [{}]", groupValue);
                                }
                                break;
                            }
                            case nexthop: {
                                // groupValue here is the nexthop keyword itself; the hop fields
                                // after it arrive through the via, dev, weight and hopflag groups
                                // of the same match.
                                line = trimLine(line, groupValue);
                                break;
                            }
                            case equalize: {
                                line = trimLine(line, group.name());
                                // Presence of the keyword alone sets TRUE; no false value is ever
                                // produced.
                                equalize = Boolean.TRUE;
                                break;
                            }
                        }
                    } // end inner loop for groups of matcher

                    if (!passiveMatch) {
                        // Because each pattern runs once, a line yields at most one hop and one
                        // next hop, each built only from groups of its own match.
                        if (rcp == RouteComponentPattern.HOP) {
                            hop = new NetworkRoute.NetworkRouteHop();
                            if (viaAddress != null) {
                                hop.setViaAddress(viaAddress);
                            }
                            if (deviceName != null) {
                                hop.setDeviceName(deviceName);
                            }
                            if (weight != null) {
                                hop.setWeight(weight);
                            }
                            if (hopflag != null) {
                                hop.setFlag(hopflag);
                            }
                        }

                        if (rcp == RouteComponentPattern.NEXTHOP) {
                            nextHop = new NetworkRoute.NetworkRouteHop();
                            if (viaAddress != null) {
                                nextHop.setViaAddress(viaAddress);
                            }
                            if (deviceName != null) {
                                nextHop.setDeviceName(deviceName);
                            }
                            if (weight != null) {
                                nextHop.setWeight(weight);
                            }
                            if (hopflag != null) {
                                nextHop.setFlag(hopflag);
                            }
                        }

                        // Once the line is used up the remaining patterns are skipped, since any
                        // further match could only be a passive one.
                        if (line.isEmpty()) {
                            break;
                        }
                    }
                }
            }

            // Any text left after every pattern has had its turn, such as an unknown keyword,
            // rejects the whole line so unparsed fields are not silently lost.
            if (!line.isEmpty()) {
                LOG.warn(IGNORING_ROUTE_FMT, inputLine, "Unexpected fields:", "[" + line + "]");
                return route;
            }

            if (targetAddress != null) {
                int prefixLen = targetMaskLen == null ? 0 : targetMaskLen.intValue();
                if (hop != null) {
                    route = new NetworkRoute(targetAddress, prefixLen, scope, hop);
                } else {
                    route = new NetworkRoute(targetAddress, prefixLen, scope);
                }
            } else if (isDefaultRoute && hop != null && (hop.getViaAddress() != null || (hop.getDeviceName() != null && !hop.getDeviceName().trim().isEmpty()))) {
                route = new NetworkRoute(hop.getViaAddress(), hop.getDeviceName());
            } else {
                LOG.warn(IGNORING_ROUTE_FMT, inputLine, "unrecognized route type");
                return route;
            }

            if (routeType != null) {
                route.setRouteType(routeType);
            }
            // An explicit table in the line wins; otherwise a numeric TABLE option from the
            // selector is used, and with neither the table id is left unset.
            if (tableId != null) {
                route.setTableId(tableId);
            } else {
                Integer selectedTableId = getSelectedTableId();
                if (selectedTableId != null) {
                    route.setTableId(selectedTableId);
                }
            }
            if (protocol != null) {
                route.setProtocol(protocol);
            }
            if (metric != null) {
                route.setMetric(metric);
            }
            if (mtu != null) {
                route.setMtu(mtu);
                // A lock flag without a successfully parsed mtu value is dropped together with it.
                if (lockMtu != null) {
                    route.setLockMtu(lockMtu);
                }
            }
            if (rtt != null) {
                route.setRtt(rtt);
            }
            if (rttUnit != null) {
                route.setRttUnit(rttUnit);
            }
            if (rttVar != null) {
                route.setRttVar(rttVar);
            }
            if (rttVarUnit != null) {
                route.setRttVarUnit(rttVarUnit);
            }
            if (cwnd != null) {
                route.setCwnd(cwnd);
            }
            if (advmss != null) {
                route.setAdvmss(advmss);
            }
            if (hopLimit != null) {
                route.setHopLimit(hopLimit);
            }
            if (srcAddress != null) {
                route.setSrcAddress(new NetworkAddress(srcAddress, NetworkAddressType.SRCADDR));
            }
            if (nextHop != null) {
                route.setNextHop(nextHop);
            }
            if (equalize != null) {
                route.setEqualize(equalize);
            }
            LOG.trace("Successfully parsed {}", route);
            return route;
        }

        /**
         * Returns the first TABLE selector option whose value parses as an int, e.g. 100; a named
         * table such as main fails parseInt, is logged, and the search moves on to later options.
         * Returns null with no selector or when no TABLE option parses.
         */
        private Integer getSelectedTableId() {
            if (selector == null) {
                return null;
            }
            for (IpRouteSelectorOption option : selector.getSelectorOptions()) {
                if (option.getSelectorType() == IpRouteSelectorType.TABLE) {
                    try {
                        return Integer.parseInt(option.getSelectorValue());
                    } catch (IllegalArgumentException iae) {
                        LOG.error("Failed to determine table ID from selector {}", option.getSelectorValue());
                    }
                }
            }
            return null;
        }

        @Override
        protected long consume() throws IOException {
            // Reads and parses exactly one line per call; unparsed lines are dropped but still
            // reported by their length, which excludes the terminator readLine strips, and -1 is
            // returned once readLine reaches end of stream.
            String line = reader.readLine();
            if (line != null) {
                NetworkRoute entry = parseIpCommandFormat(line);
                if (entry != null) {
                    routes.add(entry);
                }
                return line.length();
            } else {
                return -1L;
            }
        }

        @Override
        protected List<NetworkRoute> getReturnObject() {
            // Returns the same list instance that consume keeps appending to, not a copy.
            return routes;
        }

    }

}
