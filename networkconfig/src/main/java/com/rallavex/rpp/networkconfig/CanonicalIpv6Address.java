package com.rallavex.rpp.networkconfig;

import java.net.Inet6Address;

/**
 * The canonical text form of an IPv6 address (RFC 5952): lower-case hex groups without leading
 * zeros, and the longest run of two or more zero groups (the first of equal runs) shortened to
 * "::". The scope is left out.
 */
public class CanonicalIpv6Address {

    private final Inet6Address address;

    public CanonicalIpv6Address(final Inet6Address address) {
        this.address = address;
    }

    @Override
    public String toString() {
        final byte[] bytes = address.getAddress();
        final int[] groups = new int[8];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
        }

        // find the longest run of zero groups
        int bestStart = -1;
        int bestLength = 0;
        for (int i = 0; i < groups.length; i++) {
            int length = 0;
            while (i + length < groups.length && groups[i + length] == 0) {
                length++;
            }
            if (length > bestLength) {
                bestStart = i;
                bestLength = length;
            }
        }
        if (bestLength < 2) {
            bestStart = -1;
        }

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < groups.length; i++) {
            if (i == bestStart) {
                builder.append("::");
                i += bestLength - 1;
                continue;
            }
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != ':') {
                builder.append(':');
            }
            builder.append(Integer.toHexString(groups[i]));
        }
        return builder.toString();
    }
}
