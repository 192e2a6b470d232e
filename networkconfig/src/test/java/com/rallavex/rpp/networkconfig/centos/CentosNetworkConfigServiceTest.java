/*
 * Tests the shared CentOS network configuration service against a sample etc tree found on the
 * test classpath. setUp points a saved-configuration reader at that tree's scripts, global network
 * file, hosts, resolv.conf and dhclient.conf. It installs the reader as both the saved and the
 * live reader, and gives the reader and the service command factories that record each command
 * instead of running it. Because the service is one shared instance, tearDown puts back the sudo
 * path, command factory and info provider that these tests replace, so later tests do not inherit
 * them.
 */
package com.rallavex.rpp.networkconfig.centos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.PlcmNetworkConfig;
import com.rallavex.rpp.networkconfig.centos.util.Factory;
import com.rallavex.rpp.networkconfig.centos.util.NetworkCommand;
import com.rallavex.rpp.networkconfig.centos.util.ProcessBuilderNetworkCommand;
import com.rallavex.rpp.networkconfig.centos.util.ProcessBuilderNetworkCommandFactory;
import com.rallavex.rpp.networkconfig.centos.util.RppExecutorManager;
import com.rallavex.rpp.networkconfig.dhclient.DhClientConfig;
import com.rallavex.rpp.networkconfig.dhclient.TimeoutOption;
import com.rallavex.rpp.networkconfig.filesystem.FileSystemNetworkInfoProvider;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.link.AbstractNetworkInterface;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The service with a saved reader over the sample tree; commands are recorded and run as "true".
 */
public class CentosNetworkConfigServiceTest {

    /**
     * One shared instance, so every setter called on it stays in effect for later tests and test
     * classes until it is set again.
     */
    private static final CentosNetworkConfigService SERVICE = CentosNetworkConfigService.INSTANCE;

    /**
     * Each entry is the argument array of one created command, in the order the commands were set.
     * JUnit builds a new test object for each test method, so the list starts empty in every test.
     */
    private final List<String[]> commands = new ArrayList<>();
    private SavedNetworkConfigurationReader reader;

    @Before
    public void setUp() throws Exception {
        // The sample tree is looked up through the classpath and turned into a File, so the
        // resource has to be a real directory on disk.
        File etc = new File(getClass().getResource("/sample/etc").toURI());
        File scripts = new File(etc, "sysconfig/network-scripts");
        // The provider, the reader and the scripts directory set on the reader below all use the
        // same directory, so every interface found comes from the same set of ifcfg files.
        FileSystemNetworkInfoProvider.INSTANCE.setNetworkScriptsDir(scripts);
        reader = new SavedNetworkConfigurationReader();
        reader.setNetworkInfoProvider(FileSystemNetworkInfoProvider.INSTANCE);
        reader.setNetworkCommandFactory(recordingFactory());
        reader.setNetworkScriptsDir(scripts);
        reader.setGlobalConfigFile(new File(etc, "sysconfig/network"));
        reader.setHostTableFile(new File(etc, "hosts"));
        reader.setDnsConfigFile(new File(etc, "resolv.conf"));
        reader.setDhClientConfigFile(new File(etc, "dhcp/dhclient.conf"));
        // The same reader serves as the saved and the live reader. A live lookup, such as the one
        // in liveLookupFindsAConfiguredBond, therefore reads the sample scripts rather than the
        // running system.
        SERVICE.setSavedReader(reader);
        SERVICE.setLiveReader(reader);
        SERVICE.setNetworkInfoProvider(FileSystemNetworkInfoProvider.INSTANCE);
        // This is a second factory object, but its commands go into the same commands list as the
        // reader's.
        SERVICE.setNetworkCommandFactory(recordingFactory());
    }

    @After
    public void tearDown() {
        // Without these resets, later tests would build commands with the /opt/bin/sudo path or
        // keep sending commands to the recording factory.
        SERVICE.setSudoCmd(NetworkConfigConstants.SUDO_CMD);
        SERVICE.setNetworkCommandFactory(ProcessBuilderNetworkCommandFactory.INSTANCE);
        SERVICE.setNetworkInfoProvider(CentosNetworkInfoProvider.INSTANCE);
    }

    /** Records each command and runs "true" instead (chkconfig then lists no service). */
    private Factory<NetworkCommand> recordingFactory() {
        // Each getInstance call returns a new command. The anonymous class holds this test object,
        // so every command adds to this test's list.
        return new Factory<NetworkCommand>() {
            @Override
            public NetworkCommand getInstance() {
                return new ProcessBuilderNetworkCommand(RppExecutorManager.INSTANCE) {
                    @Override
                    public void setCommandToExecute(String... command) {
                        // The array is stored before it is replaced, so the record shows the
                        // command as the service built it, with the sudo path as its first
                        // element.
                        commands.add(command);
                        // The process that actually runs is the Unix true command, which exits
                        // with status zero and prints nothing, whatever the service asked for.
                        super.setCommandToExecute("true");
                    }
                };
            }
        };
    }

    @Test
    public void readsSavedConfiguration() throws Exception {
        // The result is read through the saved reader set in setUp, so every value checked below
        // comes from the sample files.
        PlcmNetworkConfig config = SERVICE.getSavedNetworkConfig();

        // Keying by device name makes the checks independent of the order in which the reader
        // returns interfaces. Two interfaces with the same name would collapse into one entry and
        // lower the count.
        Map<String, TypedNetworkInterface> ifaces = new HashMap<>();
        for (TypedNetworkInterface iface : config.getInterfaces()) {
            ifaces.put(iface.getDeviceName(), iface);
        }
        // The three are eth0, lo and bond0. Sub-interfaces such as eth0.5 hang under their parent
        // and are not in this list.
        assertEquals(3, ifaces.size());
        TypedNetworkInterface eth0 = ifaces.get("eth0");
        assertEquals(InetAddress.getByName("192.168.1.10"),
                eth0.getAddresses(NetworkAddressType.PRIMARY).get(0).getAddress());
        assertEquals("eth0.5", eth0.getSubInterfaces().get(0).getDeviceName());
        // encode gives the route in ip route form: destination prefix, then via the gateway, then
        // dev and the device.
        assertEquals("10.10.0.0/16 via 192.168.1.254 dev eth0", eth0.getStaticRoutes().get(0).encode());
        assertEquals(1, eth0.getStaticRules().size());
        assertEquals("lo.1", ifaces.get("lo").getSubInterfaces().get(0).getDeviceName());
        assertTrue(ifaces.get("bond0") instanceof BondInterface);

        assertEquals("rpp", config.getHostname());
        assertEquals("example.com", config.getDomain());
        assertEquals(InetAddress.getByName("192.168.1.1"), config.getDefaultGatewayAddress());
        assertEquals(Boolean.TRUE, config.getIpv6Networking());
        assertEquals(3, config.getHostTable().size());
        assertEquals(Arrays.asList(InetAddress.getByName("192.168.1.2")), config.getDnsConfig().getNameServers());
        // The dhclient config is compared through its encoded text, which checks both the single
        // timeout statement and its terminating semicolon and newline.
        ByteArrayOutputStream dhClient = new ByteArrayOutputStream();
        config.getDhClientConfig().encode(dhClient);
        assertEquals("timeout 30;\n", dhClient.toString());
        // from the stand-in root's sysctl.conf
        assertEquals(Integer.valueOf(1500), config.getIpv6KernelDefault().getMtu());
    }

    @Test
    public void liveLookupFindsAConfiguredBond() throws Exception {
        // Because the live reader is the saved reader, bond0 is resolved from its script and
        // reports the address set there.
        AbstractNetworkInterface bond = SERVICE.getLivePlcmNetworkInterface("bond0");

        assertEquals(InetAddress.getByName("10.0.0.5"),
                bond.getAddresses(NetworkAddressType.PRIMARY).get(0).getAddress());
    }

    @Test
    public void commandsRunThroughTheConfiguredSudo() throws Exception {
        // This path differs from NetworkConfigConstants.SUDO_CMD, so the check below can tell
        // whether the setter took effect.
        SERVICE.setSudoCmd(new File("/opt/bin/sudo"));

        SERVICE.startSupplicantService();
        SERVICE.enableSupplicantService();
        SERVICE.saveDhcLientConfig(new DhClientConfig(new TimeoutOption(60)));

        // The three service calls must produce three commands in total, and each command must
        // begin with the configured sudo path.
        assertEquals(3, commands.size());
        for (String[] command : commands) {
            assertEquals("/opt/bin/sudo", command[0]);
        }
    }
}
