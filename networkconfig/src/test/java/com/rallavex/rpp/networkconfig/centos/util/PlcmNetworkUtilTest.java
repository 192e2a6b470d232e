/*
 * Checks conversion between prefix lengths and netmasks in both families, the rejection of a
 * prefix longer than the family allows, and the hosts line for the IPv6 loopback.
 */
package com.rallavex.rpp.networkconfig.centos.util;

import static org.junit.Assert.assertEquals;

import com.rallavex.rpp.networkconfig.ip.IpFamily;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.junit.Test;

public class PlcmNetworkUtilTest {

    @Test
    public void netmaskAndPrefixConvertBothWays() throws Exception {
        assertEquals(InetAddress.getByName("255.255.255.0"), PlcmNetworkUtil.getNetmask(IpFamily.INET, 24));
        // Prefix 72 is four ffff groups, which make 64 bits, plus 8 more bits, giving ff00 in the
        // fifth group and zeros after.
        assertEquals(InetAddress.getByName("ffff:ffff:ffff:ffff:ff00::"), PlcmNetworkUtil.getNetmask(IpFamily.INET6, 72));
        // Prefix 0 gives an all-zero mask in either family.
        assertEquals(InetAddress.getByName("0.0.0.0"), PlcmNetworkUtil.getNetmask(IpFamily.INET, 0));
        assertEquals(InetAddress.getByName("::"), PlcmNetworkUtil.getNetmask(IpFamily.INET6, 0));
        assertEquals(20, PlcmNetworkUtil.getPrefixLength((Inet4Address) InetAddress.getByName("255.255.240.0")));
        assertEquals(0, PlcmNetworkUtil.getPrefixLength((Inet4Address) InetAddress.getByName("0.0.0.0")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void netmaskLongerThanTheFamilyIsRejected() {
        // 33 exceeds the 32 bits of an IPv4 mask.
        PlcmNetworkUtil.getNetmask(IpFamily.INET, 33);
    }

    @Test
    public void loopbackHostEntryEncodesAsAHostsLine() {
        // The address comes first, then the host names, each separated by a single space.
        assertEquals("::1 localhost localhost.localdomain localhost6 localhost6.localdomain6",
                PlcmNetworkUtil.getLoopBackHostEntry(IpFamily.INET6).encode());
    }
}
