/*
 * Reads the live configuration through the shared service with its default readers, and checks
 * interfaces, addresses, route tables, default gateways and rules against what the namespace setup
 * creates. Routes and rules are compared through their encode text. The checks use contains and
 * containsAll, so entries added by other tests do not break them.
 */
package com.rallavex.rpp.networkconfig.centos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.route.RouteTable;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The service wired as a caller wires it, with the default readers, against the stand-in host: the
 * namespace of stubs/netns.sh (which must be up) and the copy of the sample tree. Only what the
 * setup script creates is asserted, since other tests may add live routes and rules meanwhile.
 */
public class CentosNetworkConfigServiceLiveTest {

    private static final CentosNetworkConfigService SERVICE = CentosNetworkConfigService.INSTANCE;

    @Before
    public void setUp() {
        // Fresh default readers replace any that the host test left on the singleton; this saved
        // reader uses its own default paths, not a temporary copy.
        SERVICE.setSavedReader(new SavedNetworkConfigurationReader());
        SERVICE.setLiveReader(new LiveNetworkConfigurationReader());
        SERVICE.setNetworkInfoProvider(CentosNetworkInfoProvider.INSTANCE);
    }

    /**
     * Keeps only the bare addresses, dropping prefix lengths and types, so the checks ignore how
     * each address was configured.
     */
    private static Set<InetAddress> addresses(AbstractNetworkInterface iface) {
        Set<InetAddress> addresses = new HashSet<>();
        for (NetworkAddress address : iface.getAddresses()) {
            addresses.add(address.getAddress());
        }
        return addresses;
    }

    /**
     * Anything that is not a NetworkRoute is cast to RoutingRule, so only those two kinds may be
     * passed in.
     */
    private static List<String> encoded(List<?> entries) {
        List<String> lines = new ArrayList<>();
        for (Object entry : entries) {
            lines.add(entry instanceof NetworkRoute ? ((NetworkRoute) entry).encode() : ((RoutingRule) entry).encode());
        }
        return lines;
    }

    @Test
    public void readsLiveConfiguration() throws Exception {
        PlcmNetworkConfig config = SERVICE.getLiveNetworkConfig();

        Map<String, TypedNetworkInterface> ifaces = new HashMap<>();
        for (TypedNetworkInterface iface : config.getInterfaces()) {
            ifaces.put(iface.getDeviceName(), iface);
        }
        assertTrue(ifaces.keySet().containsAll(Arrays.asList("eth0", "eth1", "lo")));
        assertTrue(addresses(ifaces.get("eth0")).containsAll(Arrays.asList(
                InetAddress.getByName("192.0.2.10"), InetAddress.getByName("2001:db8:0:1::11"))));
        assertTrue(addresses(ifaces.get("eth1")).contains(InetAddress.getByName("198.51.100.10")));

        Map<Integer, List<String>> tables = new HashMap<>();
        for (RouteTable table : config.getRouteTables()) {
            tables.put(table.getTableId(), encoded(table.getEntries()));
        }
        // Table 254 is the main table. Its routes encode with "table 254" because the reader
        // stores the table id on each route.
        assertTrue(tables.get(254).containsAll(Arrays.asList("default via 192.0.2.1 dev eth0 table 254",
                "198.51.100.128/25 via 192.0.2.1 dev eth0 table 254")));
        assertTrue(tables.get(100).contains("default via 192.0.2.1 dev eth0 table 100"));
        // the main table's default routes, one per family
        assertEquals(InetAddress.getByName("192.0.2.1"), config.getDefaultGatewayAddress());
        assertEquals(InetAddress.getByName("2001:db8:0:1::1"), config.getDefaultGatewayAddressIpv6());

        // Both families share priority 1000 and table 100; the IPv6 source is printed in canonical
        // form.
        assertTrue(encoded(config.getRoutingRules()).containsAll(Arrays.asList(
                "from 192.0.2.128/26 table 100 prio 1000", "from 2001:db8:0:1::/64 table 100 prio 1000")));
    }

    @Test
    public void eachLiveRouteSitsInTheTableItNames() throws Exception {
        List<RouteTable> tables = SERVICE.getLiveNetworkConfig().getRouteTables();
        assertFalse(tables.isEmpty());
        for (RouteTable table : tables) {
            for (String route : encoded(table.getEntries())) {
                // A route whose stored table id differs from its group, or which has no id at all,
                // fails here, because encode omits the table word when the id is null.
                assertTrue(route, route.contains(" table " + table.getTableId()));
            }
        }
    }

    @Test
    public void looksUpLiveAndSavedInterfaceAndListsNames() throws Exception {
        EthernetInterface live = (EthernetInterface) SERVICE.getLivePlcmNetworkInterface("eth0");
        EthernetInterface saved = (EthernetInterface) SERVICE.getSavedPlcmNetworkInterface("eth0");

        // Lower-cased before comparing, so the check does not depend on the case in which the
        // hardware address is reported.
        assertEquals("00:00:5e:00:53:10", live.getHwAddr().toLowerCase());
        assertTrue(addresses(live).contains(InetAddress.getByName("fe80::200:5eff:fe00:5310")));
        assertEquals(live.getHwAddr(), saved.getHwAddr());
        assertEquals(new HashSet<>(Arrays.asList(InetAddress.getByName("192.0.2.10"), InetAddress.getByName("192.0.2.53"),
                InetAddress.getByName("2001:db8:0:1::10"), InetAddress.getByName("2001:db8:0:1::11"))), addresses(saved));
        assertEquals("eth0.100", saved.getSubInterfaces().get(0).getDeviceName());
        // An exact ordered list: lo is expected to be absent, and bond0 to come before the eth
        // devices.
        assertEquals(Arrays.asList("bond0", "eth0", "eth1"), new ArrayList<>(SERVICE.getNetworkInterfaceNames()));
    }
}
