/*
 * Holds one hosts-file line as an address, a name and an ordered alias list, and turns it into
 * text with encode, which toString also returns. equals and hashCode compare all three fields,
 * alias order included.
 */
package com.rallavex.rpp.networkconfig;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One line of the hosts file: an address, its fully qualified name and any aliases.
 */
public class HostTableEntry {

    private final InetAddress address;
    private final String fqdn;
    /**
     * The list keeps insertion order and getAliases hands out this list itself, so a caller's
     * changes show up in encode, equals and hashCode.
     */
    private final List<String> aliases = new ArrayList<String>();

    public HostTableEntry(final InetAddress address, final String fqdn) {
        this.address = address;
        this.fqdn = fqdn;
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getFqdn() {
        return fqdn;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void addAlias(final String alias) {
        aliases.add(alias);
    }

    /**
     * Passing null, or no arguments at all, leaves the alias list empty rather than failing.
     */
    public void setAliases(final String... aliases) {
        this.aliases.clear();
        if (aliases != null) {
            this.aliases.addAll(Arrays.asList(aliases));
        }
    }

    /**
     * @return the hosts file line: address, name and aliases separated by single spaces
     */
    public String encode() {
        final StringBuilder builder = new StringBuilder();
        // IPv6 addresses go through CanonicalIpv6Address, which gives the short lower-case form
        // without a scope, e.g. "::1"; IPv4 uses getHostAddress.
        builder.append(address instanceof Inet6Address
                ? new CanonicalIpv6Address((Inet6Address) address).toString() : address.getHostAddress());
        builder.append(' ').append(fqdn);
        for (final String alias : aliases) {
            builder.append(' ').append(alias);
        }
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // The hash is built from the same three fields equals compares; list hashes depend on
        // order, so aliases "a b" and "b a" give unequal entries.
        return Arrays.hashCode(new Object[] {address, fqdn, aliases});
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostTableEntry)) {
            return false;
        }
        final HostTableEntry other = (HostTableEntry) obj;
        return address.equals(other.address) && fqdn.equals(other.fqdn) && aliases.equals(other.aliases);
    }

    @Override
    public String toString() {
        return encode();
    }
}
