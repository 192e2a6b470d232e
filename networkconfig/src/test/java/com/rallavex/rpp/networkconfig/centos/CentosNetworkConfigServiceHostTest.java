/*
 * Runs the shared CentosNetworkConfigService against a temporary copy of the sample etc tree, the
 * ip command named in NetworkConfigConstants and a state directory given by NETWORKCONFIG_STATE,
 * where the service and chkconfig results are read back. setUp points the saved reader, the info
 * provider, the operational root and the route table name manager at the copy, and it wipes the
 * state directory. tearDown restores the constant paths, because these objects are singletons
 * whose settings would otherwise carry into other test classes. Each test makes one change through
 * the service and then checks files, ip output or state files.
 */
package com.rallavex.rpp.networkconfig.centos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rallavex.rpp.networkconfig.HostTableEntry;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.ip.route.RouteTableNameManager;
import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dhclient.RetryOption;
import com.rallavex.rpp.networkconfig.dhclient.TimeoutOption;
import com.rallavex.rpp.networkconfig.exceptions.InvalidNetworkConfigurationException;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRoute;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service against the stand-in host: its namespace, its command stand-ins and a temporary copy
 * of the sample tree as the operational root.
 */
public class CentosNetworkConfigServiceHostTest {

    /**
     * A singleton: every setter call in setUp lasts beyond this test, which is why tearDown resets
     * the paths.
     */
    private static final CentosNetworkConfigService SERVICE = CentosNetworkConfigService.INSTANCE;
    /**
     * The variable must be set. new File(null) throws NullPointerException, which makes the whole
     * class fail to initialise.
     */
    private static final File STATE = new File(System.getenv("NETWORKCONFIG_STATE"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    @Before
    public void setUp() throws Exception {
        root = tmp.getRoot();
        // Saves go to this copy, so the sample tree under ROOT_DIR is never rewritten.
        FileUtils.copyDirectory(new File(NetworkConfigConstants.ROOT_DIR, "etc"), file("etc"));
        // Each test starts with no recorded service or run-level state.
        FileUtils.deleteDirectory(STATE);
        File scripts = file("etc/sysconfig/network-scripts");
        // The info provider and the saved reader must both read the copied scripts directory, or
        // saved and live views would disagree.
        CentosNetworkInfoProvider.INSTANCE.setNetworkScriptsDir(scripts);
        SavedNetworkConfigurationReader saved = new SavedNetworkConfigurationReader();
        saved.setNetworkScriptsDir(scripts);
        saved.setGlobalConfigFile(file("etc/sysconfig/network"));
        saved.setHostTableFile(file("etc/hosts"));
        saved.setDnsConfigFile(file("etc/resolv.conf"));
        saved.setDhClientConfigFile(file("etc/dhcp/dhclient.conf"));
        saved.setSysCtlConfigFile(file("etc/sysctl.conf"));
        SERVICE.setSavedReader(saved);
        SERVICE.setLiveReader(new LiveNetworkConfigurationReader());
        SERVICE.setOperationalRootDir(root);
        // The rt_tables file is redirected so that addsARouteTableName edits only the copy.
        RouteTableNameManager.getInstance().setTablesFile(file("etc/iproute2/rt_tables"));
    }

    @After
    public void tearDown() throws Exception {
        CentosNetworkInfoProvider.INSTANCE.setNetworkScriptsDir(NetworkConfigConstants.NETWORK_SCRIPTS_DIR);
        SERVICE.setOperationalRootDir(NetworkConfigConstants.ROOT_DIR);
        RouteTableNameManager.getInstance().setTablesFile(NetworkConfigConstants.ROUTE_TABLES_FILE);
        FileUtils.deleteDirectory(STATE);
    }

    private File file(String path) {
        return new File(root, path);
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /** The output of the ip stand-in, which lists the namespace. */
    private static String ip(String... args) throws Exception {
        // Builds the argument vector with the command path first, e.g. ip("-6", "rule") becomes
        // [IP_CMD path, "-6", "rule"].
        String[] command = new String[args.length + 1];
        command[0] = NetworkConfigConstants.IP_CMD.getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).start();
        // Returns the standard output as read until that stream ends; standard error is not read.
        return IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void savesAWholeConfiguration() throws Exception {
        PlcmNetworkConfig config = SERVICE.getSavedNetworkConfig();
        config.setHostname("saved");
        config.setIpv6Networking(false);
        for (EthernetInterface iface : config.getEthernetInterfaces()) {
            // Clearing the sub-interfaces and turning off 802.1X is what the asserts below expect
            // to remove ifcfg-eth0.100 and wired_supplicant-ieth0.conf.
            iface.getSubInterfaces().clear();
            iface.getLanSecurityConfig().setEnabled(false);
        }
        // files of interfaces this configuration does not hold, whose names extend eth1 and eth0.100
        FileUtils.touch(file("etc/wpa_supplicant/wired_supplicant-ieth10.conf"));
        FileUtils.touch(file("etc/sysconfig/network-scripts/route6-eth0.1000"));

        SERVICE.saveNetworkConfig(config);

        // The short hostname is expected back with a domain suffix, "saved" becoming
        // "saved.example.com".
        assertTrue(read(file("etc/sysconfig/network")).contains("HOSTNAME=saved.example.com"));
        assertFalse(file("etc/sysconfig/network-scripts/ifcfg-eth0.100").exists());
        // With IPv6 networking off, the route6 file of eth0 is expected to go, while its IPv4
        // route file stays.
        assertFalse(file("etc/sysconfig/network-scripts/route6-eth0").exists());
        assertFalse(file("etc/sysconfig/network-scripts/route6-eth0.1000").exists());
        assertTrue(file("etc/sysconfig/network-scripts/route-eth0").exists());
        assertFalse(file("etc/wpa_supplicant/wired_supplicant-ieth0.conf").exists());
        // The eth10 supplicant file must survive even though the ieth0 file was removed, so
        // removal must not match on a name prefix.
        assertTrue(file("etc/wpa_supplicant/wired_supplicant-ieth10.conf").exists());
        assertTrue(read(file("etc/hosts")).contains("START ----\n198.51.100.20   backup.example.com"));
        // Seven run levels, all off, once the supplicant is disabled by the save.
        assertEquals("off off off off off off off", read(new File(STATE, "chkconfig/wired_supplicant")).trim());
    }

    @Test
    public void savesHostsKeepingTheManualSection() throws Exception {
        HostTableEntry entry = new HostTableEntry(InetAddress.getByName("192.0.2.20"), "new.example.com");

        SERVICE.saveHostTableEntries(Arrays.asList(entry));

        String hosts = read(file("etc/hosts"));
        // The entry already in the copied file must still sit right after the section start line.
        // The saved list itself is checked through a fresh read.
        assertTrue(hosts, hosts.contains("SECTION START ----\n198.51.100.20   backup.example.com backup\n#!"));
        assertTrue(SERVICE.getSavedNetworkConfig().getHostTable().contains(entry));
    }

    @Test
    public void savesDhclientConfiguration() throws Exception {
        DhClientConfig dhClient = new DhClientConfig(new TimeoutOption(30), new RetryOption(10));

        SERVICE.saveDhcLientConfig(dhClient);

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        SERVICE.getSavedNetworkConfig().getDhClientConfig().encode(saved);
        // Each option is expected to encode as one "name value;" line.
        assertEquals("timeout 30;\nretry 10;\n", saved.toString());
    }

    @Test
    public void addsAndRemovesALiveRoute() throws Exception {
        NetworkRoute route = new NetworkRoute(InetAddress.getByName("203.0.113.0"), 24, null,
                new NetworkRoute.NetworkRouteHop(InetAddress.getByName("192.0.2.1"), "eth0"));

        SERVICE.addLiveRoute(route);
        try {
            assertTrue(ip("route").contains("203.0.113.0/24 via 192.0.2.1 dev eth0"));
        } finally {
            // Removal sits in finally so that a failed assert does not leave the route in the
            // shared namespace for the live test.
            SERVICE.removeLiveRoute(route);
        }
        assertFalse(ip("route").contains("203.0.113.0/24"));
    }

    @Test
    public void addsAndRemovesALiveRuleAndRefusesTheWrongFamily() throws Exception {
        RoutingRule rule = new RoutingRule(1500, 100);
        rule.setFromAddress(new NetworkAddress(InetAddress.getByName("203.0.113.0"), 24, NetworkAddressType.NETWORK));

        SERVICE.addLiveRoutingRule(rule, IpFamily.INET);
        try {
            assertTrue(ip("rule").contains("1500:\tfrom 203.0.113.0/24 lookup 100"));
        } finally {
            SERVICE.removeLiveRoutingRule(rule, IpFamily.INET);
        }
        assertFalse(ip("rule").contains("1500:"));
        try {
            // The from address is IPv4, so adding the rule as INET6 must throw, and the IPv6 rule
            // list must show nothing at priority 1500.
            SERVICE.addLiveRoutingRule(rule, IpFamily.INET6);
            fail("an IPv4 rule was added as IPv6");
        } catch (InvalidNetworkConfigurationException expected) {
            assertFalse(ip("-6", "rule").contains("1500:"));
        }
    }

    @Test
    public void addsARouteTableName() throws Exception {
        SERVICE.addRouteTableName("example", 200);

        // rt_tables lines are the id, a tab and the name.
        assertTrue(read(file("etc/iproute2/rt_tables")).contains("\n200\texample\n"));
        assertEquals(Integer.valueOf(200), SERVICE.getRouteTableNameMap().get("example"));
    }

    @Test
    public void restartsTheNetworkAndTheEnabledSupplicant() throws Exception {
        // Both are marked stopped first, so the "running" results can only come from the restart.
        FileUtils.write(new File(STATE, "service/network"), "stopped\n", StandardCharsets.UTF_8);
        FileUtils.write(new File(STATE, "service/wired_supplicant"), "stopped\n", StandardCharsets.UTF_8);

        SERVICE.restartNetworkService();

        assertEquals("running", read(new File(STATE, "service/network")).trim());
        assertEquals("running", read(new File(STATE, "service/wired_supplicant")).trim());
    }

    @Test
    public void controlsTheSupplicantService() throws Exception {
        File running = new File(STATE, "service/wired_supplicant");
        File levels = new File(STATE, "chkconfig/wired_supplicant");

        SERVICE.stopSupplicantService();
        assertEquals("stopped", read(running).trim());
        SERVICE.restartSupplicantService();
        assertEquals("running", read(running).trim());
        SERVICE.stopSupplicantService();
        SERVICE.startSupplicantService();
        assertEquals("running", read(running).trim());
        SERVICE.disableSupplicantService();
        assertEquals("off off off off off off off", read(levels).trim());
        SERVICE.enableSupplicantService();
        // Enabling turns on run levels 3 and 5, counted from level 0.
        assertEquals("off off off on off on off", read(levels).trim());
    }
}
