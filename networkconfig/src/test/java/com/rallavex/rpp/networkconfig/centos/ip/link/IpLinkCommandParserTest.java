/*
 * Checks that the link stream consumer turns one-line ip link records into typed interfaces, in
 * input order, and folds VLAN devices under the parent named after their @. The consumer takes raw
 * bytes and an IpLinkSelector for a LIST action. A second test checks the order in which a VF
 * selector option prints its fields.
 */
package com.rallavex.rpp.networkconfig.centos.ip.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.ip.link.EthernetInterface;
import com.rallavex.rpp.networkconfig.ip.link.NetworkInterfaceState;
import com.rallavex.rpp.networkconfig.ip.link.NetworkInterfaceType;
import com.rallavex.rpp.networkconfig.ip.link.TypedNetworkInterface;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class IpLinkCommandParserTest {

    @Test
    public void oneLineLinksBecomeTypedInterfacesWithTheirVlans() throws Exception {
        // Each record is a single line: the flags part ends in a backslash and the link/ part
        // follows on the same line, with newlines only between records.
        String output = "1: lo: <LOOPBACK,UP,LOWER_UP> mtu 16436 qdisc noqueue state UNKNOWN \\"
                + "    link/loopback 00:00:00:00:00:00 brd 00:00:00:00:00:00\n"
                + "2: eth0: <BROADCAST,MULTICAST,SLAVE,UP,LOWER_UP> mtu 1500 qdisc mq master bond0 state UP qlen 1000\\"
                + "    link/ether 00:00:5e:00:53:03 brd ff:ff:ff:ff:ff:ff\n"
                + "3: bond0: <BROADCAST,MULTICAST,MASTER,UP,LOWER_UP> mtu 1500 qdisc noqueue state UP \\"
                + "    link/ether 00:00:5e:00:53:03 brd ff:ff:ff:ff:ff:ff\n"
                + "4: bond0.100@bond0: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc noqueue state LOWERLAYERDOWN \\"
                + "    link/ether 00:00:5e:00:53:03 brd ff:ff:ff:ff:ff:ff\n"
                + "5: eth1: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc pfifo_fast state UP mode DEFAULT qlen 1000\\"
                + "    link/ether 00:00:5e:00:53:04 brd ff:ff:ff:ff:ff:ff\n"
                + "6: eth2: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc pfifo_fast master br-lan state UP qlen 1000\\"
                + "    link/ether 00:00:5e:00:53:05 brd ff:ff:ff:ff:ff:ff\n"
                + "7: eth20: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc pfifo_fast state UP qlen 1000\\"
                + "    link/ether 00:00:5e:00:53:06 brd ff:ff:ff:ff:ff:ff\n"
                + "8: eth20.5@eth20: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc noqueue state UP \\"
                + "    link/ether 00:00:5e:00:53:06 brd ff:ff:ff:ff:ff:ff\n"
                + "9: br-lan: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 qdisc noqueue state UP \\"
                + "    link/ether 00:00:5e:00:53:05 brd ff:ff:ff:ff:ff:ff\n";

        List<TypedNetworkInterface> ifaces;
        try (IpLinkCommandParser.IpLinkStreamConsumer consumer = new IpLinkCommandParser.IpLinkStreamConsumer(
                new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)), new IpLinkSelector(IpAction.LIST))) {
            ifaces = consumer.call();
        }

        // eth1 carries an unknown field and is dropped
        assertEquals(6, ifaces.size());
        // The VLANs bond0.100 and eth20.5 are not in the top-level list, so indices 0 to 5 are lo,
        // eth0, bond0, eth2, eth20 and br-lan. The loopback keeps state UNKNOWN and MTU 16436.
        assertEquals(NetworkInterfaceType.Loopback, ifaces.get(0).getType());
        assertEquals(NetworkInterfaceState.UNKNOWN, ifaces.get(0).getState());
        assertEquals(Integer.valueOf(16436), ifaces.get(0).getMtu());

        // The hardware address comes from link/ether and the master from "master bond0", and the
        // SLAVE flag makes getSlave true.
        EthernetInterface eth0 = (EthernetInterface) ifaces.get(1);
        assertEquals("00:00:5e:00:53:03", eth0.getHwAddr());
        assertEquals("bond0", eth0.getMaster());
        assertEquals(Boolean.TRUE, eth0.getSlave());

        TypedNetworkInterface bond0 = ifaces.get(2);
        assertEquals(NetworkInterfaceType.Bond, bond0.getType());
        assertEquals("bond0", bond0.getDeviceName());
        // bond0 holds exactly one VLAN, bond0.100, whose LOWERLAYERDOWN state is read as DOWN.
        assertEquals(1, bond0.getSubInterfaces().size());
        assertEquals("bond0.100", bond0.getSubInterfaces().get(0).getDeviceName());
        assertTrue(bond0.getSubInterfaces().get(0).getVlan());
        assertEquals(NetworkInterfaceState.DOWN, bond0.getSubInterfaces().get(0).getState());

        // a VLAN goes to the parent its line names, not to every name that prefixes its own
        assertEquals("br-lan", ((EthernetInterface) ifaces.get(3)).getMaster());
        // Index 3 is eth2. eth20.5 starts with "eth2", yet it lands under eth20 at index 4, so
        // eth2's sub-interface list stays empty.
        assertTrue(ifaces.get(3).getSubInterfaces().isEmpty());
        assertEquals("eth20.5", ifaces.get(4).getSubInterfaces().get(0).getDeviceName());
        assertEquals("br-lan", ifaces.get(5).getDeviceName());
    }

    @Test
    public void vfVlanComesBeforeItsQos() {
        // The qos is set before the VLAN id, yet toString writes vlan first, so output order does
        // not follow setter order.
        IpLinkSelectorOption vf = new IpLinkSelectorOption(IpLinkSelectorType.VF, "0");
        vf.setVfQos("2");
        vf.setVfVlanId("100");
        assertEquals("vf 0 vlan 100 qos 2", vf.toString());
    }
}
