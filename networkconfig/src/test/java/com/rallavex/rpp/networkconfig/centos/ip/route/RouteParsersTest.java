/*
 * Tests the two route readers. The stream consumer reads one-line route listings, and
 * RouteScriptParser reads per-device route files holding either one-line routes or numbered
 * ADDRESS, NETMASK and GATEWAY groups. Encoding the parsed routes and parsing that text again must
 * give routes that print the same.
 */
package com.rallavex.rpp.networkconfig.centos.ip.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RouteParsersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void oneLineRoutesBecomeRoutes() throws Exception {
        // Five lines yield four routes. The last line, with a realm field, is dropped, so index 3
        // is the unreachable route.
        String output = "default via 192.168.1.1 dev eth0 \n"
                + "192.168.1.0/24 dev eth0  proto kernel  scope link  src 192.168.1.10 \n"
                + "fe80::/64 dev eth0  proto kernel  metric 256  mtu 1500 advmss 1440 hoplimit 4294967295\n"
                + "unreachable ::/96 dev lo  metric 1024  error -101 mtu 16436 advmss 16376 hoplimit 4294967295\n"
                + "10.3.0.0/16 via 192.168.1.254 dev eth0  realm 5\n";

        List<NetworkRoute> routes;
        try (IpRouteCommandParser.IpRouteStreamConsumer consumer = new IpRouteCommandParser.IpRouteStreamConsumer(
                new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)), new IpRouteSelector(IpAction.LIST))) {
            routes = consumer.call();
        }

        assertEquals(4, routes.size());
        assertTrue(routes.get(0).isDefault());
        assertEquals(InetAddress.getByName("192.168.1.1"), routes.get(0).getHop().getViaAddress());
        // Encoding drops the trailing space and collapses double spaces, and for the unreachable
        // route the "error -101" field is not written back.
        assertEquals("default via 192.168.1.1 dev eth0", routes.get(0).encode());
        assertEquals("192.168.1.0/24 dev eth0 proto kernel scope link src 192.168.1.10", routes.get(1).encode());
        // The fe80::/64 destination makes this route INET6.
        assertEquals(IpFamily.INET6, routes.get(2).getIpFamily());
        assertEquals("fe80::/64 dev eth0 proto kernel metric 256 mtu 1500 advmss 1440 hoplimit 4294967295",
                routes.get(2).encode());
        assertEquals("unreachable ::/96 dev lo metric 1024 mtu 16436 advmss 16376 hoplimit 4294967295",
                routes.get(3).encode());
    }

    @Test
    public void routeScriptInBothFormsReadsBackEncoded() throws Exception {
        File script = write("route-eth0", "# static routes\n",
                "10.10.0.0/16 via 192.168.1.254 dev eth0 table 100 metric 5 mtu lock 1400 rtt 12ms",
                "ADDRESS0=10.20.0.0", "NETMASK0=255.255.0.0", "GATEWAY0=192.168.1.253");
        List<NetworkRoute> routes = new ArrayList<>(new RouteScriptParser("eth0", script).parse());

        // The one-line route comes first and the ADDRESS0 group second, matching file order, which
        // the index below relies on.
        assertEquals(2, routes.size());
        assertEquals("10.20.0.0/16 via 192.168.1.253 dev eth0", routes.get(1).encode());

        // Both encodings are written as one-line routes to a second file under a new name, because
        // newFile fails on an existing one. Re-parsing must print the same list, so the table,
        // metric, mtu lock and rtt fields must all survive encoding.
        File again = write("route-eth1", routes.get(0).encode(), routes.get(1).encode());
        assertEquals(routes.toString(), new ArrayList<>(new RouteScriptParser("eth0", again).parse()).toString());
    }

    /**
     * Joins the lines with newlines and ends the file with one more.
     */
    private File write(String name, String... lines) throws Exception {
        File file = folder.newFile(name);
        try (Writer writer = new FileWriter(file)) {
            writer.write(String.join("\n", Arrays.asList(lines)) + "\n");
        }
        return file;
    }
}
