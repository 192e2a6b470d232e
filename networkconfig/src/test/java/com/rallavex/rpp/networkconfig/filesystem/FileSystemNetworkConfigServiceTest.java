/*
 * Runs the file-system network config service against a fresh copy of the sample tree for each
 * test. setUp points the singleton service at the copy and wires in the saved reader and info
 * provider. Tests save through the service and read back with getSavedNetworkConfig. They compare
 * the results through describe, which flattens a configuration into a map keyed by device plus one
 * "global" entry.
 */
package com.rallavex.rpp.networkconfig.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallavex.rpp.networkconfig.HostTableEntry;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dhclient.RetryOption;
import com.rallavex.rpp.networkconfig.dhclient.TimeoutOption;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.link.SubInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service over a copy of the sample tree in a temporary root.
 */
public class FileSystemNetworkConfigServiceTest {

    /**
     * A singleton, so setUp reconfigures it before each test rather than building a new one.
     */
    private static final FileSystemNetworkConfigService SERVICE = FileSystemNetworkConfigService.INSTANCE;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own copy of the sample resource tree, so files saved in one test
        // never reach another.
        FileUtils.copyDirectory(new File(getClass().getResource("/sample").toURI()), tmp.getRoot());
        SERVICE.setOperationalRootDir(tmp.getRoot());
        FileSystemNetworkConfigurationReader reader = new FileSystemNetworkConfigurationReader();
        reader.setNetworkInfoProvider(FileSystemNetworkInfoProvider.INSTANCE);
        // The saved reader and the service share the same info provider singleton.
        SERVICE.setSavedReader(reader);
        SERVICE.setNetworkInfoProvider(FileSystemNetworkInfoProvider.INSTANCE);
    }

    @Test
    public void savesAConfigurationAndReadsTheSameBack() throws Exception {
        PlcmNetworkConfig config = SERVICE.getSavedNetworkConfig();
        config.setHostname("changed");
        // The snapshot is taken after the hostname change, so the reloaded configuration must
        // carry the new hostname too.
        Map<String, List<Object>> expected = describe(config);
        // Confirms the sample has the devices the comparison relies on, including the
        // sub-interfaces eth0.5 and lo.1.
        assertTrue(expected.keySet().containsAll(Arrays.asList("eth0", "eth0.5", "bond0", "lo", "lo.1")));

        SERVICE.saveNetworkConfig(config);

        assertEquals(expected, describe(SERVICE.getSavedNetworkConfig()));
        // The hand-written hosts entry must survive the save. It must sit directly after the line
        // ending "SECTION START ----" and before a line starting "#!".
        assertTrue(hosts().contains("SECTION START ----\n10.1.1.1 manual.example.com manual\n#!"));
    }

    @Test
    public void savesHostsAndDhclient() throws Exception {
        HostTableEntry entry = new HostTableEntry(InetAddress.getByName("192.168.1.20"), "new.example.com");
        entry.addAlias("new");
        DhClientConfig dhClient = new DhClientConfig(new TimeoutOption(60), new RetryOption(30));

        // Only one entry is saved, yet the hand-written hosts section must still be there
        // afterwards.
        SERVICE.saveHostTableEntries(Arrays.asList(entry));
        SERVICE.saveDhcLientConfig(dhClient);

        PlcmNetworkConfig config = SERVICE.getSavedNetworkConfig();
        assertTrue(hosts().contains("SECTION START ----\n10.1.1.1 manual.example.com manual\n#!"));
        assertTrue(config.getHostTable().contains(entry));
        // The dhclient options encode one per line, each ending in a semicolon.
        assertEquals("timeout 60;\nretry 30;\n", text(config.getDhClientConfig()));
    }

    @Test
    public void looksUpAnInterfaceAndListsNames() throws Exception {
        SERVICE.getSavedNetworkConfig();

        TypedNetworkInterface eth0 = SERVICE.getSavedPlcmNetworkInterface("eth0");

        // In the sample, eth0's first primary address is 192.168.1.10.
        assertEquals(InetAddress.getByName("192.168.1.10"),
                eth0.getAddresses(NetworkAddressType.PRIMARY).get(0).getAddress());
        // Names come back as bond0 then eth0; lo from the sample is not among them.
        assertEquals(Arrays.asList("bond0", "eth0"), new ArrayList<>(SERVICE.getNetworkInterfaceNames()));
    }

    @Test
    public void enabledFamiliesFollowTheNetworkFile() throws Exception {
        FileSystemNetworkInfoProvider.INSTANCE.setNetworkScriptsDir(new File(tmp.getRoot(), "etc/sysconfig/network-scripts"));

        // The sample's network file is expected to enable both INET and INET6.
        assertEquals(EnumSet.of(IpFamily.INET, IpFamily.INET6), FileSystemNetworkInfoProvider.INSTANCE.getEnabledFamilies());
    }

    private String hosts() throws Exception {
        return FileUtils.readFileToString(new File(tmp.getRoot(), "etc/hosts"), StandardCharsets.UTF_8);
    }

    /** Per device its addresses, routes and rules; under "global" the settings beside them. */
    private static Map<String, List<Object>> describe(PlcmNetworkConfig config) throws IOException {
        // Keys are device names plus "global". Each sub-interface gets its own key, and a repeated
        // device name would replace the earlier entry.
        Map<String, List<Object>> result = new TreeMap<>();
        for (TypedNetworkInterface iface : config.getInterfaces()) {
            put(result, iface);
            for (SubInterface sub : iface.getSubInterfaces()) {
                put(result, sub);
            }
        }
        // The dhclient config is compared as its encoded text, not as an object.
        result.put("global", Arrays.<Object>asList(config.getHostname(), config.getDomain(),
                config.getDefaultGatewayAddress(), config.getIpv4Networking(), config.getIpv6Networking(),
                config.getDnsConfig().getNameServers(), config.getHostTable(), text(config.getDhClientConfig())));
        return result;
    }

    private static String text(DhClientConfig dhClient) throws IOException {
        // The bytes become a String using the platform default charset.
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        dhClient.encode(text);
        return text.toString();
    }

    private static void put(Map<String, List<Object>> result, AbstractNetworkInterface iface) {
        // Addresses go into a HashSet, so their order does not matter. Routes and rules are
        // compared by toString, where order does matter.
        result.put(iface.getDeviceName(), Arrays.<Object>asList(
                new HashSet<>(iface.getAddresses()), iface.getStaticRoutes().toString(),
                iface.getStaticRules().toString()));
    }
}
