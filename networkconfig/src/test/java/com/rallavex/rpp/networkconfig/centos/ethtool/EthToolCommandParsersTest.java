/*
 * Feeds fixed ethtool output text to the stream consumers of the device-settings, driver-info and
 * permanent-address parsers, without starting ethtool. Each consumer takes a command array, a
 * device name and the output stream, and its call method returns the parsed result: a list of
 * options, a driver info object or an address string.
 */
package com.rallavex.rpp.networkconfig.centos.ethtool;

import static org.junit.Assert.assertEquals;

import com.rallavex.rpp.networkconfig.NetworkDriverInfo;
import com.rallavex.rpp.networkconfig.ethtool.EthToolOption;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.google.common.base.Joiner;

public class EthToolCommandParsersTest {

    /**
     * Passed to each consumer as its command array. No process is started in these tests.
     */
    private static final String[] CMD = { "ethtool" };

    private static InputStream output(String text) {
        // Uses the platform default charset, which is enough for this ASCII text.
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void deviceSettingsBecomeEthtoolOpts() throws Exception {
        List<EthToolOption<?>> options = new EthToolDeviceSettingsCommandParser.EthToolDeviceSettingsStreamConsumer(
            CMD, "eth0", output("Settings for eth0:\n"
                    + "\tSupported ports: [ TP ]\n"
                    + "\tSupported link modes:   10baseT/Half 10baseT/Full \n"
                    + "\t                        100baseT/Half 100baseT/Full \n"
                    + "\t                        1000baseT/Full \n"
                    + "\tAdvertised link modes:  10baseT/Half 10baseT/Full \n"
                    + "\t                        100baseT/Half 100baseT/Full \n"
                    + "\t                        1000baseT/Full \n"
                    + "\tAdvertised pause frame use: No\n"
                    + "\tLink partner advertised link modes:  10baseT/Half 10baseT/Full \n"
                    + "\t                                     1000baseT/Half 1000baseT/Full \n"
                    + "\tSpeed: 1000Mb/s\n"
                    + "\tDuplex: Full\n"
                    + "\tPort: Twisted Pair\n"
                    + "\tAuto-negotiation: on\n"
                    + "\tLink detected: yes\n")).call();

        // The options' toString forms are joined by single spaces. Only speed, duplex,
        // auto-negotiation and advertise come out of the output. The advertise mask is compared as
        // the exact hex text the parser produces from the output above.
        assertEquals("speed 1000 duplex full autoneg on advertise 0x2f", Joiner.on(" ").join(options));
    }

    @Test
    public void driverInfoAndPermanentAddressAreRead() throws Exception {
        // The driver, version and firmware-version fields are read. bus-info is in the output but
        // is not checked.
        NetworkDriverInfo info = new EthToolDriverInfoCommandParser.EthToolDriverInfoStreamConsumer(CMD, "eth0",
            output("driver: e1000\nversion: 7.3.21-k8-NAPI\nfirmware-version: N/A\nbus-info: 0000:00:03.0\n")).call();
        // A firmware version of N/A is kept as the literal text.
        assertEquals(Arrays.asList("e1000", "7.3.21-k8-NAPI", "N/A"),
            Arrays.asList(info.getDriverName(), info.getDriverVersion(), info.getFirmwareVersion()));

        // The address after "Permanent address:" is returned as the string, with the colons and
        // lower-case hex as printed.
        assertEquals("08:00:27:3a:5c:01", new EthToolPermanentAddressCommandParser.EthToolPermanentAddressStreamConsumer(
            CMD, "eth0", output("Permanent address: 08:00:27:3a:5c:01\n")).call());
    }
}
