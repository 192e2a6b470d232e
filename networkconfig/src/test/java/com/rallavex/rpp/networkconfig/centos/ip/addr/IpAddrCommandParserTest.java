/*
 * Feeds one-line ip addr text to the address stream consumer and checks the map it returns, which
 * groups addresses by device name and keeps input order. It also shows which lines are dropped and
 * that an inet6 line continued after a backslash still parses.
 */
package com.rallavex.rpp.networkconfig.centos.ip.addr;

import static org.junit.Assert.assertEquals;

import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressScope;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IpAddrCommandParserTest {

    @Test
    public void oneLineAddressesBecomeAddressesPerDevice() throws Exception {
        // There are seven records. eth0 has five, and its dadfailed one is dropped. The eth1 line
        // ends in eth2, so eth1 gets no key. The inet6 record carries its lifetime fields after a
        // backslash on the same line.
        String output = "2: eth0    inet 192.168.1.10/24 brd 192.168.1.255 scope global eth0\n"
                + "2: eth0    inet 192.168.1.11/24 brd 192.168.1.255 scope global secondary eth0\n"
                + "2: eth0    inet 192.168.1.13/24 brd 192.168.1.255 scope global secondary dynamic eth0\n"
                + "2: eth0    inet6 2001:db8::10/64 scope global \\       valid_lft forever preferred_lft forever\n"
                + "2: eth0    inet 192.168.1.12/24 brd 192.168.1.255 scope global dadfailed eth0\n"
                + "3: eth1    inet 10.0.0.1/8 scope global eth2\n"
                + "4: br-lan_0    inet 10.1.0.1/16 brd 10.1.255.255 scope global br-lan_0\n";

        Map<String, List<NetworkAddress>> result;
        // The consumer is closeable, so try-with-resources closes it after call(); result is
        // declared outside the block so it outlives it.
        try (IpAddrCommandParser.IpAddrStreamConsumer consumer =
                new IpAddrCommandParser.IpAddrStreamConsumer(new BufferedReader(new StringReader(output)))) {
            result = consumer.call();
        }

        // A plain secondary line and a "secondary dynamic" line both map to SECONDARY, and the
        // inet6 line, with no secondary flag, is PRIMARY with prefix 64.
        assertEquals(Arrays.asList(
                new NetworkAddress(InetAddress.getByName("192.168.1.10"), 24, NetworkAddressType.PRIMARY),
                new NetworkAddress(InetAddress.getByName("192.168.1.11"), 24, NetworkAddressType.SECONDARY),
                new NetworkAddress(InetAddress.getByName("192.168.1.13"), 24, NetworkAddressType.SECONDARY),
                new NetworkAddress(InetAddress.getByName("2001:db8::10"), 64, NetworkAddressType.PRIMARY)),
                result.get("eth0"));
        // Scope is checked apart from the list, on the first eth0 address, whose line says "scope
        // global".
        assertEquals(NetworkAddressScope.GLOBAL, result.get("eth0").get(0).getScope());
        // A device name with a hyphen, underscore and digit stays whole as the map key.
        assertEquals(Arrays.asList(new NetworkAddress(InetAddress.getByName("10.1.0.1"), 16, NetworkAddressType.PRIMARY)),
                result.get("br-lan_0"));
        // the unknown flag and the mismatched trailing name drop their lines
        assertEquals(2, result.size());
    }
}
