package com.rallavex.rpp.networkconfig.dns;

import java.net.InetAddress;

/**
 * One entry of the resolv.conf <code>sortlist</code>: an address, with an optional netmask of
 * the same family; {@link #toString()} gives <code>address</code> or <code>address/netmask</code>.
 */
public class SortListEntry {

    private final InetAddress address;
    private final InetAddress netmask;

    /**
     * @param address
     *            the address
     * @param netmask
     *            the netmask, or <code>null</code>
     * @throws IllegalArgumentException
     *             if the address is missing or the netmask is of another family
     */
    public SortListEntry(InetAddress address, InetAddress netmask) {
        if (address == null || (netmask != null && netmask.getClass() != address.getClass())) {
            throw new IllegalArgumentException("Sort list netmask " + netmask + " does not fit address " + address);
        }
        this.address = address;
        this.netmask = netmask;
    }

    @Override
    public String toString() {
        return netmask == null ? address.getHostAddress() : address.getHostAddress() + "/" + netmask.getHostAddress();
    }
}
