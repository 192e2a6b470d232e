/*
 * Runs ip addr for a selector and turns each output line into a NetworkAddress grouped by device
 * name. The stdout consumer reads one line per consume call. It strips recognised tokens from the
 * front of that line by trying each AddrComponentPattern once, in order. It builds an address only
 * when no text is left over and both an address and a device were found. A line that fails any
 * check is logged with its raw text and skipped, and reading goes on. Results collect in a map
 * that the consumer returns as a read-only view.
 */
package com.rallavex.rpp.networkconfig.centos.ip.addr;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.centos.ip.AbstractIpCommandParser;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressScope;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpAddrCommandParser extends AbstractIpCommandParser<Map<String, List<NetworkAddress>>, IpAddrSelector> {


    private static final Logger LOG = LoggerFactory.getLogger(IpAddrCommandParser.class);

    public IpAddrCommandParser(final IpAddrSelector selector) {
        super(selector);
    }

    @Override
    public StreamConsumer<Map<String, List<NetworkAddress>>> getStdoutConsumer(final InputStream stdout) {
        return new IpAddrStreamConsumer(stdout, this.selector);
    }

    protected final static class IpAddrStreamConsumer extends StreamConsumer<Map<String, List<NetworkAddress>>> implements AddrComponentConstants {

        private static final Logger LOG = LoggerFactory.getLogger(IpAddrStreamConsumer.class);
        private static final String IGNORING_ADDR_FMT = "Ignoring unrecognized address: [{}] {} {}";
        private static final String FLAG_DEPRECATED = "deprecated";
        private static final String FLAG_DYNAMIC = "dynamic";
        private static final String FLAG_TENTATIVE = "tentative";
        private static final String FLAG_SECONDARY = "secondary";
        private BufferedReader reader;
        private final Map<String, List<NetworkAddress>> addressMap = new HashMap<String, List<NetworkAddress>>();

        protected IpAddrStreamConsumer(final InputStream inputStream, final IpAddrSelector selector) {
            // The base class receives the full command joined with spaces, rebuilt from the same
            // selector the parser used.
            super(Joiner.on(" ").join(AbstractIpCommandParser.getCommand(selector)), inputStream);
            reader = new BufferedReader(new InputStreamReader(inputStream));
        }

        /**
         * Takes an already open reader and passes a null stream to the base class.
         */
        protected IpAddrStreamConsumer(final BufferedReader inputReader) {
            super("testStream", null);
            reader = inputReader;
        }

        @Override
        public void close() {
            // The reader is set to null only after a successful close; when close fails the error
            // is logged and super.close still runs.
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (final IOException ioe) {
                    LOG.error("could not close reader", ioe);
                }
            }
            super.close();
        }

        /**
         * Returns a device-name and address pair for one line, or null when the line is rejected;
         * each rejection logs the original input line.
         */
        private Map.Entry<String, NetworkAddress> parseIpCommandFormat(final String inputLine) {

            if (inputLine == null) {
                return null;
            }

            String line = inputLine.trim();

            String deviceName = null;
            InetAddress inetAddress = null;
            // Flags stay null until seen, so the NetworkAddress setters below are called only for
            // flags the line actually carries.
            Boolean isTentative = null;
            Boolean isDynamic = null;
            Boolean isDeprecated = null;
            Integer addressMaskLen = null;
            IpFamily addressFamily = IpFamily.INET;
            NetworkAddressScope scope = null;
            NetworkAddressType addressType = NetworkAddressType.PRIMARY;

            // One pass over the patterns: each is tried at most once per line. A token that
            // appears after a later pattern's token is never consumed and causes rejection as
            // leftover text.
            for (final AddrComponentPattern componentPattern : AddrComponentPattern.values()) {
                final Matcher lineMatcher = componentPattern.getPatternMatcher(line);
                // matches() must cover the whole remaining line; the trailing .* in the patterns
                // lets the rest follow the token.
                final boolean matched = lineMatcher.matches();
                if(matched) {
                    for (final GroupName group : componentPattern.getGroupNames()) {
                        String groupValue = lineMatcher.group(group.name());
                        // Optional groups, such as addresslen when there is no slash, come back
                        // null and are skipped.
                        if (groupValue == null) {
                            continue;
                        }

                        groupValue = groupValue.trim();

                        switch (group) {
                        case scope:
                            // For tokens that carry a keyword, trimLine gets the keyword as well
                            // as the value so both leave the front of the line.
                            line = this.trimLine(line, group.name(), groupValue);
                            try {
                                // Example: "global" becomes GLOBAL for the enum lookup. Text with
                                // no matching constant throws, is only logged, and leaves scope
                                // unset.
                                scope = NetworkAddressScope.valueOf(groupValue.toUpperCase());
                            } catch (final IllegalArgumentException iae) {
                                LOG.warn("Ignoring unrecognized scope [{}]", groupValue);
                            }
                            break;
                        case address:
                            line = this.trimLine(line, groupValue);
                            try {
                                inetAddress = InetAddress.getByName(groupValue);
                            } catch (final UnknownHostException uhe) {
                                LOG.warn(IGNORING_ADDR_FMT, inputLine, "invalid address", groupValue);
                                return null;
                            }
                            break;
                        case addresslen:
                            // Runs after address in the same match, so "/24" is now at the front
                            // and the slash is passed to trimLine with "24".
                            line = this.trimLine(line, "/", groupValue);
                            try {
                                addressMaskLen = Integer.valueOf(groupValue);
                            } catch (final NumberFormatException nfe) {
                                LOG.warn(IGNORING_ADDR_FMT, inputLine, "Invalid mask length ", groupValue);
                                return null;
                            }

                            break;
                        case dev:
                            line = this.trimLine(line, groupValue);
                            deviceName = groupValue.trim();
                            break;
                        case family:
                            line = this.trimLine(line, group.name(), groupValue);
                            // "inet6" ends in 6 and selects INET6; plain "inet" keeps the INET
                            // default.
                            if (groupValue.endsWith("6")) {
                                addressFamily = IpFamily.INET6;
                            }
                            break;
                        case brd:
                            // The broadcast value is consumed so it is not left over, but it is
                            // not stored.
                            line = this.trimLine(line, group.name(), groupValue);
                            break;
                        case name:
                            line = this.trimLine(line, groupValue);
                            // The trailing label must equal the device captured earlier; when no
                            // device was captured the comparison fails and the line is rejected.
                            if (!groupValue.equals(deviceName)) {
                                LOG.warn(IGNORING_ADDR_FMT,
                                        inputLine, "unmatched device name [" + deviceName + "]", groupValue);
                                return null;
                            }
                            break;
                        case linesep:
                            line = this.trimLine(line, "\\\\");
                            break;
                        case index:
                            line = this.trimLine(line, groupValue);
                            break;
                        case validlft:
                            line = this.trimLine(line, VALID_LFT, groupValue);
                            break;
                        case preferredlft:
                            line = this.trimLine(line, PREFERRED_LFT, groupValue);
                            break;
                        case flags:
                            line = this.trimLine(line, groupValue);
                            // One or more flags, e.g. "secondary dynamic".
                            for (final String flag : groupValue.split(" ")) {
                                if (FLAG_DEPRECATED.equals(flag)) {
                                    isDeprecated = Boolean.TRUE;
                                } else if (FLAG_DYNAMIC.equals(flag)) {
                                    isDynamic = Boolean.TRUE;
                                } else if (FLAG_TENTATIVE.equals(flag)) {
                                    isTentative = Boolean.TRUE;
                                } else if (FLAG_SECONDARY.equals(flag)) {
                                    addressType = NetworkAddressType.SECONDARY;
                                } else {
                                    LOG.warn(IGNORING_ADDR_FMT, inputLine, "unknown address flag", flag);
                                }
                            }
                            break;
                        default:
                            break;

                        }
                    }

                    // Stops trying further patterns once every token has been consumed.
                    if (line.isEmpty()) {
                        break;
                    }
                }
            }

            // Any text no pattern consumed rejects the whole line rather than yielding a partial
            // address.
            if (!line.isEmpty()) {
                LOG.warn(IGNORING_ADDR_FMT,
                        inputLine, "Unexpected fields:", "[" + line + "]");
                return null;
            }

            if (inetAddress == null) {
                LOG.warn(IGNORING_ADDR_FMT, inputLine, "missing address", "");
                return null;
            }

            if (deviceName == null || deviceName.trim().isEmpty()) {
                LOG.warn(IGNORING_ADDR_FMT, inputLine, "missing device name", "");
                return null;
            }

            if (addressFamily == null) {
                LOG.warn(IGNORING_ADDR_FMT, inputLine, "missing address family", "");
                return null;
            }


            // A missing mask length gives prefix 0.
            final int prefixLen = addressMaskLen == null ? 0 : addressMaskLen;
            final NetworkAddress address = new NetworkAddress(inetAddress, prefixLen, addressType);

            // The family token must agree with the version of the parsed address; for example, an
            // inet token followed by an IPv6 literal is rejected.
            switch (addressFamily) {
                case INET:
                    if (address.getIpFamily() != IpFamily.INET) {
                        LOG.warn(IGNORING_ADDR_FMT, inputLine, "address family doesn't match address version", "");
                        return null;
                    }
                    break;
                case INET6:
                    if (address.getIpFamily() != IpFamily.INET6) {
                        LOG.warn(IGNORING_ADDR_FMT, inputLine, "address family doesn't match address version", "");
                        return null;
                    }
                    break;
                default:
                    break;
            }

            if (scope != null) {
                address.setScope(scope);
            }

            if (isTentative != null) {
                address.setTentative(isTentative);
            }

            if (isDeprecated != null) {
                address.setDeprecated(isDeprecated);
            }

            if (isDynamic != null) {
                address.setDynamic(isDynamic);
            }

            return new IfaceAddressMapEntry(deviceName, address);
        }

        /**
         * Reads one line per call and returns its length, or -1 once the reader reaches end of
         * stream; rejected lines still count as consumed.
         */
        @Override
        protected long consume() throws IOException {

            long consumed = -1L;

            final String line = this.reader.readLine();
            if (line != null) {
                consumed = line.length();
                final Map.Entry<String, NetworkAddress> entry = this.parseIpCommandFormat(line);
                if (entry != null) {
                    // The first address for a device creates its list; later ones append in output
                    // order.
                    List<NetworkAddress> addresses = this.addressMap.get(entry.getKey());
                    if (addresses == null) {
                        addresses = new ArrayList<NetworkAddress>();
                        this.addressMap.put(entry.getKey(), addresses);
                    }

                    addresses.add(entry.getValue());
                }
            }

            return consumed;
        }

        @Override
        protected Map<String, List<NetworkAddress>> getReturnObject() {
            // A read-only view over the live map, so anything consume adds later is also visible
            // through it.
            return Collections.unmodifiableMap(addressMap);
        }
    }

    /**
     * Immutable pair of device name and address returned by the line parser; setValue always
     * throws.
     */
    protected final static class IfaceAddressMapEntry implements Map.Entry<String, NetworkAddress> {
        private final String deviceName;
        private final NetworkAddress networkAddress;

        public IfaceAddressMapEntry(final String deviceName, final NetworkAddress networkAddress) {
            this.deviceName = deviceName;
            this.networkAddress = networkAddress;
        }

        @Override
        public String getKey() {
            return this.deviceName;
        }

        @Override
        public NetworkAddress getValue() {
            return this.networkAddress;
        }

        @Override
        public NetworkAddress setValue(final NetworkAddress value) {
            throw new UnsupportedOperationException("setValue Not Implemented");
        }

    }


}
