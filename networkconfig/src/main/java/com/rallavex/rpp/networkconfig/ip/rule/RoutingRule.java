package com.rallavex.rpp.networkconfig.ip.rule;

import com.rallavex.rpp.networkconfig.ip.Encodable;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.TypeOfService;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRouteType;

/**
 * A rule of the routing policy database: a priority, the selectors of {@code ip rule} and the
 * table to look up. A null from or to address stands for "all".
 */
public class RoutingRule implements Encodable {

    private final int preference;
    private final int tableId;
    private NetworkAddress fromAddress;
    private NetworkAddress toAddress;
    private TypeOfService tos;
    private Integer fwMark;
    private String deviceName;
    private NetworkRouteType ruleType;

    public RoutingRule(final int preference, final int tableId) {
        this.preference = preference;
        this.tableId = tableId;
    }

    public int getPreference() {
        return preference;
    }

    public int getTableId() {
        return tableId;
    }

    public NetworkAddress getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(final NetworkAddress fromAddress) {
        this.fromAddress = fromAddress;
    }

    public NetworkAddress getToAddress() {
        return toAddress;
    }

    public void setToAddress(final NetworkAddress toAddress) {
        this.toAddress = toAddress;
    }

    public TypeOfService getTos() {
        return tos;
    }

    public void setTos(final TypeOfService tos) {
        this.tos = tos;
    }

    public Integer getFwMark() {
        return fwMark;
    }

    public void setFwMark(final Integer fwMark) {
        this.fwMark = fwMark;
    }

    /**
     * @return the input device (iif), or null
     */
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public NetworkRouteType getRuleType() {
        return ruleType;
    }

    public void setRuleType(final NetworkRouteType ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * @return the family of the from address, else of the to address; IPv4 when the rule names
     *         neither
     */
    public IpFamily getIpFamily() {
        if (fromAddress != null) {
            return fromAddress.getIpFamily();
        }
        return (toAddress != null) ? toAddress.getIpFamily() : IpFamily.INET;
    }

    /**
     * The priority comes last: the ip rule output parser drops the first ':' after it, which
     * must not fall inside an IPv6 address still to be read.
     *
     * @return e.g. "from 10.1.0.0/16 iif eth0 table 100 prio 1000"
     */
    @Override
    public String encode() {
        final StringBuilder builder = new StringBuilder();
        builder.append("from ").append(toText(fromAddress));
        if (toAddress != null) {
            builder.append(" to ").append(toText(toAddress));
        }
        if (tos != null) {
            builder.append(" tos ").append(tos);
        }
        if (fwMark != null) {
            builder.append(" fwmark 0x").append(Integer.toHexString(fwMark));
        }
        if (deviceName != null) {
            builder.append(" iif ").append(deviceName);
        }
        builder.append(" table ").append(tableId);
        builder.append(" prio ").append(preference);
        // unicast is the type of a plain table rule and has no word in ip rule output
        if (ruleType != null && ruleType != NetworkRouteType.UNICAST) {
            builder.append(' ').append(ruleType.name().toLowerCase());
        }
        return builder.toString();
    }

    private static String toText(final NetworkAddress address) {
        if (address == null) {
            return "all";
        }
        final String text = NetworkRoute.toText(address.getAddress());
        return (address.getPrefixLength() > 0) ? text + "/" + address.getPrefixLength() : text;
    }

    @Override
    public String toString() {
        return encode();
    }
}
