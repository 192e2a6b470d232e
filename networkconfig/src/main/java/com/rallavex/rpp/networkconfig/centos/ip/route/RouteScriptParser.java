/*
 * Reads the route script of one interface and turns it into NetworkRoute objects, accepting two
 * line formats. Lines containing '=' are indexed entries (ADDRESSn, NETMASKn, GATEWAYn) that are
 * collected by index in a multimap and assembled in getRoutes only after the whole file is read.
 * All other non-blank, non-comment lines are fed one at a time to IpRouteCommandParser's stream
 * consumer. The result lists ip-command routes in file order, followed by the assembled indexed
 * routes.
 */
package com.rallavex.rpp.networkconfig.centos.ip.route;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.util.PlcmNetworkUtil;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteScriptParser {
	
	private static final Logger LOG = LoggerFactory.getLogger(RouteScriptParser.class);
	
    protected static final String ADDRESS = "ADDRESS";
    protected static final String NETMASK = "NETMASK";
    protected static final String GATEWAY = "GATEWAY";
    protected static final String VIA = "via";

    /**
     * Takes three arguments: device name, offending line, line number.
     */
    private static final String IGNORING_ROUTE_FMT = "[{}] Ignoring unrecognized route: [{}] at line {}";
    
    private static final String COMMENT_CHARACTER = "#";    
	
	/**
	 * Both fields are fixed at construction, so repeated parse calls re-read the same file each
	 * time.
	 */
	private final String deviceName;
	private final File scriptFile;
	
	/**
	 * Constructor
	 * 
	 * @param deviceName device name (interface name) route script applies to
	 * @param scriptFile file from which to load routes
	 */
	public RouteScriptParser(final String deviceName, final File scriptFile) {
		this.deviceName = deviceName;
		this.scriptFile = scriptFile;
	}
	
	public Collection<NetworkRoute> parse() throws ConfigurationParsingException {
        Collection<NetworkRoute> routes = new ArrayList<NetworkRoute>();

        // A missing script is not an error; the caller gets an empty collection.
        if (!scriptFile.exists()) {
        	return routes;
        }
        
        // Declared outside the try so both catch blocks can log the position where reading
        // stopped.
        Integer lineNo = 0;
        String line = null;

        // Network/Netmask format spreads one route over several lines, collect related entries together by index
        final HashMultimap<Integer, NetworkAddress> multimap = HashMultimap.create();

        try (LineNumberReader reader = new LineNumberReader(new FileReader(scriptFile))) {

            LOG.trace("Parsing route script: {}", scriptFile);

            while ((line = reader.readLine()) != null) {
                // LineNumberReader has already counted the line just read, so the first line
                // reports 1.
                lineNo = reader.getLineNumber();

                // Trimming first means whitespace-only lines and indented '#' lines are skipped as
                // well.
                if (line.trim().length() == 0 || line.trim().startsWith(COMMENT_CHARACTER)) {
                    // ignore empty and comment lines
                    continue;
                }

                // Any '=' sends the line to the indexed format, even if the rest of it looks like
                // an ip route command.
                if (line.contains("=")) {

                    try {
                        // A malformed index such as "ADDRESSX=..." or a key with no value such as
                        // "ADDRESS0=" throws a non-UnknownHostException here, which reaches the
                        // generic catch below and aborts the whole parse.
                        parseNetmaskFormat(line, lineNo, multimap);
                    } catch (final UnknownHostException e) {
                        // An unresolvable address drops its line only; later lines are still read.
                        LOG.warn("[{}] Invalid route address at line {}: {}", new Object[] {deviceName, lineNo, line});
                    }

                }
                else {
                    // assume ip route command format
                    final NetworkRoute entry = parseIpCommandFormat(line, lineNo);
                    // Null means the line did not produce exactly one route; such lines are
                    // dropped.
                    if ( entry != null) {
                        routes.add(entry);
                    }
   
                }
            }
        }
        catch (final UnknownHostException e) {
            // An unresolvable address in an ip route line stops reading at that line without an
            // exception; routes gathered so far, including complete indexed entries, are still
            // returned.
            LOG.warn("[{}] Invalid route address at line {}: {}", new Object[] {deviceName, lineNo, line});
        }
        catch (final Exception e) {
            // Any failure other than an unresolvable ip route address, including I/O and
            // index-format errors, discards everything collected so far and surfaces as
            // ConfigurationParsingException.
            final String msg = "[" + deviceName + "] Failed to load routes";
            LOG.error(msg, e);
            throw new ConfigurationParsingException(msg, e);
        }

        // add any routes from Network/Netmask format collected
        if (multimap.size() > 0) {
            // Assembled only after the loop because the three lines of one index may be spread
            // anywhere in the file.
            routes.addAll(getRoutes(multimap));
        }

        return routes;
    }
    
    private void parseNetmaskFormat(final String line, final Integer lineNo,
            final SetMultimap<Integer, NetworkAddress> routeMap) throws UnknownHostException {
        NetworkAddressType type = null;
        Integer entryNum = null;
        final String[] parts = line.split("=");
        if (parts[0].startsWith(ADDRESS)) {
            type = NetworkAddressType.PRIMARY;
            // Stripping the prefix leaves the index: "ADDRESS12" gives 12, but a bare "ADDRESS"
            // gives "" and Integer.valueOf throws NumberFormatException.
            entryNum = Integer.valueOf(parts[0].replace(ADDRESS, ""));
        }
        else if (parts[0].startsWith(NETMASK)) {
            type = NetworkAddressType.NETMASK;
            entryNum = Integer.valueOf(parts[0].replace(NETMASK, ""));
        }
        else if (parts[0].startsWith(GATEWAY)) {
            type = NetworkAddressType.GATEWAY;
            entryNum = Integer.valueOf(parts[0].replace(GATEWAY, ""));
        }
        else {
            // ignore unused entries
            LOG.warn(IGNORING_ROUTE_FMT, new Object[] {deviceName, line, lineNo});
            return;
        }

        // getByName parses a literal address directly but treats anything else as a host name and
        // may look it up, throwing UnknownHostException if it fails.
        routeMap.put(entryNum, new NetworkAddress(InetAddress.getByName(parts[1]), type));
    }
    
    private NetworkRoute parseIpCommandFormat(final String line, final Integer lineNo) throws Exception {
        // A newline is appended so the consumer sees one complete line; getBytes uses the platform
        // default charset.
        try (final InputStream is = new ByteArrayInputStream(line.concat("\n").getBytes());
                final IpRouteCommandParser.IpRouteStreamConsumer consumer =
                        new IpRouteCommandParser.IpRouteStreamConsumer(is, new IpRouteSelector(IpAction.LIST))) {
            
            final List<NetworkRoute> routes = consumer.call();
            LOG.trace("Consumed {} routes from [{}]", routes.size(), line);
            // Zero or several routes from one line fall through to the null return below.
            if (routes != null && routes.size() == 1) {
                LOG.trace("Returning {}", routes.get(0));
                return routes.get(0);
            }
        }
        LOG.trace("Returning null for route!");
        return null;
    }
    
    /**
     * Builds one route per index from its destination, netmask and gateway entries; an incomplete
     * or unusable index is skipped without affecting the others.
     */
    private Collection<NetworkRoute> getRoutes(final SetMultimap<Integer, NetworkAddress> routeMap) {
        final Collection<NetworkRoute> routes = new ArrayList<NetworkRoute>();

        for (final Map.Entry<Integer, Collection<NetworkAddress>> entry : routeMap.asMap().entrySet()) {
            Integer entryNum = entry.getKey();
            Collection<NetworkAddress> addresses = entry.getValue();
            // Counts distinct addresses per index, so an index with ADDRESS0 given twice with
            // different values (four entries) is dropped here.
            if (addresses.size() != 3) {
                LOG.warn("[{}] Ignoring Network/Netmask format entry [index={}], wrong number of addresses",
                        deviceName, entryNum);
                continue;
            }
            NetworkAddress gatewayAddress = null;
            NetworkAddress netmaskAddress = null;
            NetworkAddress destinationAddress = null;
            for (final NetworkAddress address : addresses) {
                switch (address.getAddressType()) {
                case GATEWAY:
                    gatewayAddress = address;
                    break;

                case NETMASK:
                    netmaskAddress = address;
                    break;

                case PRIMARY:
                    destinationAddress = address;
                    break;

                default:
                    break;
                }
            }
            // Three entries of the wrong mix, for example two ADDRESS lines and one NETMASK, pass
            // the size check but end here, silently skipped.
            if ((netmaskAddress == null) || (destinationAddress == null) || (gatewayAddress == null)) {
                continue;
            }

            if (netmaskAddress.getIpFamily() != IpFamily.INET) {
                LOG.warn("[{}] Ignoring route to {} - unsupported address family: {}", new Object[] {deviceName,
                        destinationAddress.getAddress().getHostAddress(), IpFamily.INET6});
                continue;
            }

            // The cast relies on the INET check just above, which ensures the netmask is an IPv4
            // address.
            final int prefixLength = PlcmNetworkUtil.getPrefixLength((Inet4Address) netmaskAddress.getAddress());
            try {
                // The hop always uses this parser's own device name, since the indexed format has
                // no per-entry device.
                final NetworkRoute.NetworkRouteHop hop = new NetworkRoute.NetworkRouteHop(gatewayAddress.getAddress(),
                        deviceName);
                final NetworkRoute route = new NetworkRoute(destinationAddress.getAddress(), prefixLength, null, hop);
                routes.add(route);
            }
            catch (final IllegalArgumentException e) {
                LOG.warn("[{}] Ignoring route to {} - {}", new Object[] {deviceName,
                        destinationAddress.getAddress().getHostAddress(), e.getMessage()});
            }
        }

        return routes;
    }	

}
