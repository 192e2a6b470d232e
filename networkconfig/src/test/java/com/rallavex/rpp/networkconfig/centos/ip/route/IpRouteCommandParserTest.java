/*
 * Runs the route parser's stdout consumer over single route lines and compares each parsed route's
 * encoding. The selector handed to the parser can add to what the routes carry.
 */
package com.rallavex.rpp.networkconfig.centos.ip.route;

import static org.junit.Assert.assertEquals;

import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class IpRouteCommandParserTest {

    @Test
    public void routesListedFromATableCarryItsId() throws Exception {
        // The selector names table 100. The listed line has no table field, yet the encoded route
        // gains "table 100" after the device, and the double spaces in the input are gone.
        IpRouteSelector selector = new IpRouteSelector(IpAction.LIST,
                new IpRouteSelectorOption(IpRouteSelectorType.TABLE, "100"));
        String output = "10.0.0.0/8 dev eth0  scope link\n";

        List<NetworkRoute> routes;
        try (StreamConsumer<List<NetworkRoute>> consumer = new IpRouteCommandParser(selector)
                .getStdoutConsumer(new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)))) {
            routes = consumer.call();
        }

        assertEquals("10.0.0.0/8 dev eth0 table 100 scope link", routes.get(0).encode());
    }

    @Test
    public void equalizeAndDeviceNamesBeyondLowerCaseAreRead() throws Exception {
        // A device name with a hyphen, underscore and digit, plus a trailing equalize flag, both
        // come through unchanged in the encoding.
        String output = "10.1.0.0/16 via 192.0.2.1 dev br-lan_0 proto static equalize\n";

        List<NetworkRoute> routes;
        try (StreamConsumer<List<NetworkRoute>> consumer = new IpRouteCommandParser(new IpRouteSelector(IpAction.LIST))
                .getStdoutConsumer(new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)))) {
            routes = consumer.call();
        }

        assertEquals("10.1.0.0/16 via 192.0.2.1 dev br-lan_0 proto static equalize", routes.get(0).encode());
    }
}
