/*
 * Models one entry of the ip route syntax and turns it into the text that ip route accepts and
 * prints. The constructors fix the target, the default-route flag, the scope and the main hop. The
 * setters fill in the optional attributes afterwards, and encode writes an attribute only when it
 * is non-null, each one as " keyword value" through the shared append helper. The nested hop class
 * writes its via, dev, weight and flag words into the same builder, both for the main hop and for
 * a trailing nexthop clause. The public toText for addresses is also used by RoutingRule.
 */
package com.rallavex.rpp.networkconfig.ip.route;

import com.rallavex.rpp.networkconfig.CanonicalIpv6Address;
import com.rallavex.rpp.networkconfig.centos.util.PlcmNetworkUtil;
import com.rallavex.rpp.networkconfig.ip.Encodable;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressScope;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

/**
 * A route: a target network (or the default route), its hop and the optional attributes of
 * {@code ip route}. {@link #encode()} gives the ip route syntax in the order the ip route output
 * parser reads its fields.
 */
public class NetworkRoute implements Encodable {

    /**
     * encode never prints this for a default route and writes the word "default" in its place.
     */
    private final NetworkAddress targetAddress;
    /**
     * Only the gateway-and-device constructor sets this to true.
     */
    private final boolean defaultRoute;
    /**
     * Always null for a default route; otherwise it is written as "scope" followed by the
     * lower-cased enum name.
     */
    private final NetworkAddressScope scope;
    private final NetworkRouteHop hop;
    private NetworkRouteType routeType;
    private Integer tableId;
    private NetworkRouteProtocol protocol;
    private Integer metric;
    private Integer mtu;
    /**
     * This has an effect only when mtu is set: mtu 1400 with lockMtu TRUE encodes as " mtu lock
     * 1400", and a null or false value gives " mtu 1400".
     */
    private Boolean lockMtu;
    private Integer rtt;
    /**
     * Glued to the rtt number by toText(TimeUnit): rtt 30 with MILLISECONDS gives "rtt 30ms", and
     * SECONDS gives "rtt 30s". Any other unit, or null, adds nothing.
     */
    private TimeUnit rttUnit;
    private Integer rttVar;
    private TimeUnit rttVarUnit;
    private Integer cwnd;
    private Integer advmss;
    private Long hopLimit;
    private NetworkAddress srcAddress;
    /**
     * Written after every other attribute, behind the word "nexthop".
     */
    private NetworkRouteHop nextHop;
    private Boolean equalize;

    /**
     * @param target the target network address
     * @param prefixLen the prefix length; 0 means a host route written without one
     * @param scope the scope, or null
     * @param hop the hop, or null
     * @throws IllegalArgumentException if the target is null or the prefix length is out of range
     */
    public NetworkRoute(final InetAddress target, final int prefixLen, final NetworkAddressScope scope,
            final NetworkRouteHop hop) {
        if (target == null) {
            throw new IllegalArgumentException("target must not be null");
        }
        // Any address that is not an Inet6Address is held to the IPv4 maximum.
        final int maxLen = (target instanceof Inet6Address) ? PlcmNetworkUtil.MAX_IPV6_NETWORK_MASK_SIZE
                : PlcmNetworkUtil.MAX_IPV4_NETWORK_MASK_SIZE;
        if (prefixLen < 0 || prefixLen > maxLen) {
            throw new IllegalArgumentException("invalid prefix length " + prefixLen);
        }
        // The target is always typed NETWORK, whatever host bits the address carries.
        this.targetAddress = new NetworkAddress(target, prefixLen, NetworkAddressType.NETWORK);
        this.defaultRoute = false;
        this.scope = scope;
        this.hop = hop;
    }

    /**
     * Builds a route without a hop, so encode writes only the type, the target and the set
     * attributes.
     */
    public NetworkRoute(final InetAddress target, final int prefixLen, final NetworkAddressScope scope) {
        this(target, prefixLen, scope, null);
    }

    /**
     * The default route. Its target is the any-address of the gateway's family (IPv4 without a
     * gateway).
     *
     * @throws IllegalArgumentException if neither a gateway nor a device is given
     */
    public NetworkRoute(final InetAddress via, final String deviceName) {
        // The hop is built first, so a route with neither a gateway nor a device throws before any
        // target is made.
        this.hop = new NetworkRouteHop(via, deviceName);
        try {
            // A 16-byte array is used only for an IPv6 gateway. A null or IPv4 gateway fails the
            // instanceof test and gives a 4-byte IPv4 target.
            this.targetAddress = new NetworkAddress(InetAddress.getByAddress(
                    new byte[(via instanceof Inet6Address) ? 16 : 4]), 0, NetworkAddressType.NETWORK);
        } catch (final UnknownHostException e) {
            // getByAddress throws only for an array length other than 4 or 16, and the lengths
            // here are always 4 or 16.
            throw new IllegalStateException(e);
        }
        this.defaultRoute = true;
        this.scope = null;
    }

    public boolean isDefault() {
        return defaultRoute;
    }

    public NetworkAddress getTargetAddress() {
        return targetAddress;
    }

    public NetworkRouteHop getHop() {
        return hop;
    }

    /**
     * For a default route without a gateway this comes out as the IPv4 family, because of how the
     * target was built.
     */
    public IpFamily getIpFamily() {
        return targetAddress.getIpFamily();
    }

    public void setRouteType(final NetworkRouteType routeType) {
        this.routeType = routeType;
    }

    public void setTableId(final Integer tableId) {
        this.tableId = tableId;
    }

    public void setProtocol(final NetworkRouteProtocol protocol) {
        this.protocol = protocol;
    }

    public void setMetric(final Integer metric) {
        this.metric = metric;
    }

    public void setMtu(final Integer mtu) {
        this.mtu = mtu;
    }

    public void setLockMtu(final Boolean lockMtu) {
        this.lockMtu = lockMtu;
    }

    public void setRtt(final Integer rtt) {
        this.rtt = rtt;
    }

    public void setRttUnit(final TimeUnit rttUnit) {
        this.rttUnit = rttUnit;
    }

    public void setRttVar(final Integer rttVar) {
        this.rttVar = rttVar;
    }

    public void setRttVarUnit(final TimeUnit rttVarUnit) {
        this.rttVarUnit = rttVarUnit;
    }

    public void setCwnd(final Integer cwnd) {
        this.cwnd = cwnd;
    }

    public void setAdvmss(final Integer advmss) {
        this.advmss = advmss;
    }

    public void setHopLimit(final Long hopLimit) {
        this.hopLimit = hopLimit;
    }

    public void setSrcAddress(final NetworkAddress srcAddress) {
        this.srcAddress = srcAddress;
    }

    public void setNextHop(final NetworkRouteHop nextHop) {
        this.nextHop = nextHop;
    }

    public void setEqualize(final Boolean equalize) {
        this.equalize = equalize;
    }

    /**
     * @return e.g. "10.1.0.0/16 via 192.168.1.1 dev eth0 table 100 metric 10"
     */
    @Override
    public String encode() {
        final StringBuilder builder = new StringBuilder();
        // The type word leads and carries its own trailing space, so UNREACHABLE with a default
        // route gives "unreachable default".
        if (routeType != null) {
            builder.append(routeType.name().toLowerCase()).append(' ');
        }
        if (defaultRoute) {
            builder.append("default");
        } else {
            builder.append(toText(targetAddress.getAddress()));
            // A prefix of 0 marks a host route written without a length.
            if (targetAddress.getPrefixLength() > 0) {
                builder.append('/').append(targetAddress.getPrefixLength());
            }
        }
        if (hop != null) {
            hop.appendTo(builder);
        }
        append(builder, "table", tableId);
        append(builder, "proto", protocol == null ? null : protocol.name().toLowerCase());
        append(builder, "scope", scope == null ? null : scope.name().toLowerCase());
        append(builder, "src", srcAddress == null ? null : toText(srcAddress.getAddress()));
        append(builder, "metric", metric);
        // A lockMtu value without an mtu writes nothing.
        append(builder, "mtu", mtu == null ? null : (Boolean.TRUE.equals(lockMtu) ? "lock " : "") + mtu);
        // A null rtt also suppresses its unit; rtt 2 with SECONDS gives " rtt 2s".
        append(builder, "rtt", rtt == null ? null : rtt + toText(rttUnit));
        append(builder, "rttvar", rttVar == null ? null : rttVar + toText(rttVarUnit));
        append(builder, "cwnd", cwnd);
        append(builder, "advmss", advmss);
        append(builder, "hoplimit", hopLimit);
        // The word stands alone with no value, and it is written only for TRUE.
        if (Boolean.TRUE.equals(equalize)) {
            builder.append(" equalize");
        }
        if (nextHop != null) {
            builder.append(" nexthop");
            nextHop.appendTo(builder);
        }
        return builder.toString();
    }

    /**
     * Each written pair starts with a space, so the result never ends in a space. A null value
     * drops the keyword too, and a non-null value is printed through StringBuilder.append(Object).
     */
    private static void append(final StringBuilder builder, final String keyword, final Object value) {
        if (value != null) {
            builder.append(' ').append(keyword).append(' ').append(value);
        }
    }

    /**
     * Units other than SECONDS and MILLISECONDS give an empty suffix, so the number is printed
     * alone.
     */
    private static String toText(final TimeUnit unit) {
        if (unit == TimeUnit.SECONDS) {
            return "s";
        }
        return (unit == TimeUnit.MILLISECONDS) ? "ms" : "";
    }

    /**
     * Lower-case text of an address: dotted IPv4 or canonical IPv6, without a scope.
     */
    public static String toText(final InetAddress address) {
        // IPv4 uses the dotted form from getHostAddress. Every other address is cast to
        // Inet6Address and rendered by CanonicalIpv6Address.
        return (address instanceof Inet4Address) ? address.getHostAddress()
                : new CanonicalIpv6Address((Inet6Address) address).toString();
    }

    @Override
    public String toString() {
        // Returns the same text as encode, so logs show the command syntax.
        return encode();
    }

    /**
     * One hop of a route: gateway, device, weight and flag, each optional.
     */
    public static class NetworkRouteHop {

        /**
         * All four fields are mutable and optional; appendTo skips each one that is null.
         */
        private InetAddress viaAddress;
        private String deviceName;
        private Integer weight;
        private NetworkRouteHopFlag flag;

        /**
         * This constructor skips the gateway-or-device check, so a hop built here can encode as
         * nothing at all.
         */
        public NetworkRouteHop() {
        }

        /**
         * @throws IllegalArgumentException if neither a gateway nor a device is given
         */
        public NetworkRouteHop(final InetAddress viaAddress, final String deviceName) {
            // A device name of only whitespace counts as missing here, but a name that passes is
            // stored exactly as given.
            if (viaAddress == null && (deviceName == null || deviceName.trim().isEmpty())) {
                throw new IllegalArgumentException("a hop needs a gateway or a device");
            }
            this.viaAddress = viaAddress;
            this.deviceName = deviceName;
        }

        public InetAddress getViaAddress() {
            return viaAddress;
        }

        public void setViaAddress(final InetAddress viaAddress) {
            this.viaAddress = viaAddress;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(final String deviceName) {
            this.deviceName = deviceName;
        }

        public void setWeight(final Integer weight) {
            this.weight = weight;
        }

        public void setFlag(final NetworkRouteHopFlag flag) {
            this.flag = flag;
        }

        void appendTo(final StringBuilder builder) {
            append(builder, "via", viaAddress == null ? null : toText(viaAddress));
            append(builder, "dev", deviceName);
            append(builder, "weight", weight);
            if (flag != null) {
                // The flag has no keyword; only its lower-cased name is written.
                builder.append(' ').append(flag.name().toLowerCase());
            }
        }
    }
}
