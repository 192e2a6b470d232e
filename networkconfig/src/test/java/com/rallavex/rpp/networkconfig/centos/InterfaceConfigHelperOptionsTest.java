/*
 * Round-trips ethtool and bonding options through an ifcfg file. Values from getConfigValue are
 * written to the file, parsed with IfcfgScriptParser, applied with applyConfig to new interfaces
 * and encoded again, and the two encodings must match. A second test passes a UUID object where
 * the script parser would supply text, and checks that applyConfig leaves the interface's UUID
 * null.
 */
package com.rallavex.rpp.networkconfig.centos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rallavex.rpp.networkconfig.bonding.BondingOption;
import com.rallavex.rpp.networkconfig.ethtool.AutoNegotiationOption;
import com.rallavex.rpp.networkconfig.ethtool.DuplexOption;
import com.rallavex.rpp.networkconfig.ethtool.DuplexValue;
import com.rallavex.rpp.networkconfig.ethtool.EthToolOption;
import com.rallavex.rpp.networkconfig.ethtool.SpeedOption;
import com.rallavex.rpp.networkconfig.ip.link.BondInterface;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InterfaceConfigHelperOptionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ethtoolAndBondingOptionsRoundTripThroughIfcfg() throws Exception {
        EthernetInterface eth = new EthernetInterface("eth0");
        // Speed, half duplex and auto-negotiation off are set together, so the round trip has to
        // keep all three options.
        eth.setEthToolOptions(new EthToolOption<?>[] { new SpeedOption(100), new DuplexOption(DuplexValue.HALF),
                new AutoNegotiationOption(false) });
        BondInterface bond = new BondInterface(0);
        // fromOptionsString returns a collection, which is turned into the array the setter takes.
        // The mode is given here by name.
        bond.setBondingOptions(BondingOption.fromOptionsString("mode=active-backup miimon=100")
            .toArray(new BondingOption<?>[0]));

        // One file holds both keys, and the same parsed map is applied to both the Ethernet and
        // the bond interface below.
        File ifcfg = folder.newFile();
        Files.write(ifcfg.toPath(), ("ETHTOOL_OPTS="
                + InterfaceConfigHelper.getConfigValue(eth, InterfaceConfigKey.ETHTOOL_OPTS) + "\nBONDING_OPTS="
                + InterfaceConfigHelper.getConfigValue(bond, InterfaceConfigKey.BONDING_OPTS) + "\n").getBytes());
        Map<InterfaceConfigKey, Object> configMap = new IfcfgScriptParser("eth0", ifcfg).parse();

        EthernetInterface ethRead = new EthernetInterface("eth0");
        // Each interface receives the whole map, but only the key that fits its type is compared
        // afterwards.
        InterfaceConfigHelper.applyConfig(ethRead, configMap);
        BondInterface bondRead = new BondInterface(0);
        InterfaceConfigHelper.applyConfig(bondRead, configMap);
        // The comparison is between encoded strings, not option objects, so it depends only on how
        // the options encode.
        assertEquals(InterfaceConfigHelper.getConfigValue(eth, InterfaceConfigKey.ETHTOOL_OPTS),
                InterfaceConfigHelper.getConfigValue(ethRead, InterfaceConfigKey.ETHTOOL_OPTS));
        assertEquals(InterfaceConfigHelper.getConfigValue(bond, InterfaceConfigKey.BONDING_OPTS),
                InterfaceConfigHelper.getConfigValue(bondRead, InterfaceConfigKey.BONDING_OPTS));
    }

    @Test
    public void uuidThatIsNotAStringIsIgnored() {
        EthernetInterface eth = new EthernetInterface("eth0");
        // The value is a java.util.UUID rather than its string form.
        InterfaceConfigHelper.applyConfig(eth,
                Collections.<InterfaceConfigKey, Object>singletonMap(InterfaceConfigKey.UUID, UUID.randomUUID()));
        assertNull(eth.getUuid());
    }
}
