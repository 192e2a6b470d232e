/*
 * Tests the rule readers: the stream consumer for rule listing lines, and RuleScriptParser for
 * rule files. It checks the parsed fields and that encoding a script's rules and parsing them
 * again gives rules that print the same.
 */
package com.rallavex.rpp.networkconfig.centos.ip.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rallavex.rpp.networkconfig.centos.ip.IpAction;
import com.rallavex.rpp.networkconfig.centos.ip.route.RouteTableNameManager;
import com.rallavex.rpp.networkconfig.ip.IpFamily;
import com.rallavex.rpp.networkconfig.ip.TypeOfService;
import com.rallavex.rpp.networkconfig.ip.route.NetworkRouteType;
import com.rallavex.rpp.networkconfig.ip.rule.RoutingRule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleParsersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ruleListLinesBecomeRules() throws Exception {
        // Registers the table name main as 254 so that "lookup main" below resolves to a number.
        RouteTableNameManager.getInstance().put("main", 254);
        // Each line starts with the priority, a colon and a tab.
        String output = "0:\tfrom all lookup 255 \n"
                + "1000:\tfrom 192.168.1.0/24 tos min-delay lookup 100 \n"
                + "1200:\tfrom all iif br-lan lookup 100 \n"
                + "1500:\tfrom all oif eth1 lookup 100 \n"
                + "32766:\tfrom all lookup main \n";

        List<RoutingRule> rules;
        try (IpRuleCommandParser.IpRuleStreamConsumer consumer = new IpRuleCommandParser.IpRuleStreamConsumer(
                new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8)), new IpRuleSelector(IpAction.LIST))) {
            rules = consumer.call();
        }

        // the oif rule has an unknown field and is dropped
        assertEquals(4, rules.size());
        // "from all" leaves the source address null.
        assertNull(rules.get(0).getFromAddress());
        assertEquals(TypeOfService.MIN_DELAY, rules.get(1).getTos());
        // Encoding writes the lookup as "table" and moves the priority to a "prio" field after it.
        assertEquals("from 192.168.1.0/24 tos min-delay table 100 prio 1000", rules.get(1).encode());
        assertEquals("br-lan", rules.get(2).getDeviceName());
        assertEquals(32766, rules.get(3).getPreference());
        // 32766 comes from the line's leading priority, and 254 comes from the main name
        // registered above.
        assertEquals(254, rules.get(3).getTableId());
    }

    @Test
    public void ruleScriptReadsBackEncoded() throws Exception {
        // The first line uses listing form, with a leading priority and a trailing prohibit type.
        // The second gives its priority in a "pref" field. Both are read.
        File script = write("rule6-eth0", "1001:\tfrom 2001:db8::/32 to 2001:db8:1::/48 fwmark 0x10 iif eth0 lookup 200 prohibit\n"
                + "from 2001:db8:2::/48 lookup 201 pref 1002\n");
        List<RoutingRule> rules = new ArrayList<>(new RuleScriptParser("eth0", script).parse());

        assertEquals(2, rules.size());
        assertEquals(IpFamily.INET6, rules.get(0).getIpFamily());
        assertEquals(NetworkRouteType.PROHIBIT, rules.get(0).getRuleType());
        // The type is written last, after prio.
        assertEquals("from 2001:db8::/32 to 2001:db8:1::/48 fwmark 0x10 iif eth0 table 200 prio 1001 prohibit",
                rules.get(0).encode());

        // The second file needs a new name because newFile fails on an existing one.
        File again = write("rule6-eth1", rules.get(0).encode() + "\n" + rules.get(1).encode() + "\n");
        assertEquals(rules.toString(), new ArrayList<>(new RuleScriptParser("eth0", again).parse()).toString());
    }

    private File write(String name, String content) throws Exception {
        File file = folder.newFile(name);
        try (Writer writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }
}
