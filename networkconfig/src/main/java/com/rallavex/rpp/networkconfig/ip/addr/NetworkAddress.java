/*
 * Models one address together with the role it plays and an optional prefix length and order. The
 * two shorter constructors chain into the four-argument one, filling 0 for the missing prefix
 * length and order. Only the scope and flag fields can change after construction, and since they
 * take no part in equality they can be set while the address already sits in a hash set, such as
 * the LinkedHashSet that AbstractNetworkInterface keeps.
 */
package com.rallavex.rpp.networkconfig.ip.addr;

import com.rallavex.rpp.networkconfig.ip.IpFamily;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * An address in a given role, with an optional prefix length (0 means none) and, for DNS
 * servers, the n of DNSn. Equal when address, prefix length, type and order are equal; scope
 * and flags are only carried.
 */
public class NetworkAddress {

    private final InetAddress address;
    private final int prefixLength;
    private final NetworkAddressType addressType;
    private final int order;
    private NetworkAddressScope scope;
    private Boolean tentative;
    private Boolean deprecated;
    private Boolean dynamic;

    public NetworkAddress(final InetAddress address, final NetworkAddressType addressType) {
        this(address, 0, addressType);
    }

    public NetworkAddress(final InetAddress address, final int prefixLength, final NetworkAddressType addressType) {
        this(address, prefixLength, addressType, 0);
    }

    public NetworkAddress(final InetAddress address, final int prefixLength, final NetworkAddressType addressType,
            final int order) {
        // A null address is rejected because equals, hashCode, getIpFamily and toString all
        // dereference it; addressType is not checked and may be null.
        if (address == null) {
            throw new IllegalArgumentException("address must not be null");
        }
        this.address = address;
        this.prefixLength = prefixLength;
        this.addressType = addressType;
        this.order = order;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public NetworkAddressType getAddressType() {
        return addressType;
    }

    /**
     * @return INET6 for an IPv6 address, else INET
     */
    public IpFamily getIpFamily() {
        // Any address that is not an Inet6Address, an Inet4Address included, counts as INET.
        return (address instanceof Inet6Address) ? IpFamily.INET6 : IpFamily.INET;
    }

    public int getOrder() {
        return order;
    }

    public NetworkAddressScope getScope() {
        return scope;
    }

    public void setScope(final NetworkAddressScope scope) {
        this.scope = scope;
    }

    public Boolean isTentative() {
        return tentative;
    }

    public void setTentative(final Boolean tentative) {
        this.tentative = tentative;
    }

    public void setDeprecated(final Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public void setDynamic(final Boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares; the two int fields are boxed into
        // the array.
        return Arrays.hashCode(new Object[] {address, prefixLength, addressType, order});
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NetworkAddress)) {
            return false;
        }
        final NetworkAddress other = (NetworkAddress) obj;
        return address.equals(other.address) && prefixLength == other.prefixLength
                && addressType == other.addressType && order == other.order;
    }

    @Override
    public String toString() {
        return address.getHostAddress() + (prefixLength > 0 ? "/" + prefixLength : "") + " " + addressType;
    }
}
