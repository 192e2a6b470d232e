/*
 * Checks that secondary IPv6 addresses encoded by InterfaceConfigHelper.getConfigValue come back
 * through IfcfgScriptParser and applyConfig. It also checks that applying a script to an interface
 * already held in a HashSet leaves that interface findable in the set.
 */
package com.rallavex.rpp.networkconfig.centos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddress;
import com.rallavex.rpp.networkconfig.ip.addr.NetworkAddressType;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterfaceConfigHelperAddressTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void secondaryIpv6AddressesSurviveWriteAndRead() throws Exception {
        // The source interface has a hardware address and only the two secondary addresses added
        // below.
        EthernetInterface written = new EthernetInterface("eth0", "00:00:5e:00:53:01");
        written.addNetworkAddress(new NetworkAddress(InetAddress.getByName("2001:db8::2"), 64, NetworkAddressType.SECONDARY));
        written.addNetworkAddress(new NetworkAddress(InetAddress.getByName("2001:db8::3"), 64, NetworkAddressType.SECONDARY));

        File script = folder.newFile("ifcfg-eth0");
        try (Writer writer = new FileWriter(script)) {
            // HWADDR is written in upper case, while the source interface was built with the
            // lower-case form.
            writer.write("HWADDR=00:00:5E:00:53:01\n");
            // getConfigValue encodes both secondary addresses into a single value for the one key.
            writer.write("IPV6ADDR_SECONDARIES="
                    + InterfaceConfigHelper.getConfigValue(written, InterfaceConfigKey.IPV6ADDR_SECONDARIES) + "\n");
        }

        // known only by its script, and already in a set while it is populated
        EthernetInterface read = new EthernetInterface("eth0");
        // The set places the interface by its hash before applyConfig runs. If applying the script
        // changed anything its hashCode depends on, contains would no longer find it.
        Set<EthernetInterface> set = new HashSet<>(Collections.singleton(read));
        InterfaceConfigHelper.applyConfig(read, new IfcfgScriptParser("eth0", script).parse());

        // Both secondaries must come back, not only the first.
        assertEquals(2, read.getAddresses(NetworkAddressType.SECONDARY).size());
        assertTrue(set.contains(read));
    }
}
