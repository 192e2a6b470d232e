/*
 * Tests IfcfgScriptParser on scripts written into a temporary folder: which lines become entries,
 * how quotes, key case and repeated keys are treated, and that a missing file raises
 * ConfigurationParsingException.
 */
package com.rallavex.rpp.networkconfig.centos;

import static org.junit.Assert.assertEquals;

import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IfcfgScriptParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsKeysAndValues() throws Exception {
        File script = folder.newFile("ifcfg-bond0");
        // The text mixes plain and indented comments, a lower-case key, a repeated IPADDR, a
        // quoted value with a space, a key the enum lacks, a line with no '=', and a blank line.
        Files.write(script.toPath(), ("# comment\n"
                + "  # indented comment\n"
                + "DEVICE=bond0\n"
                + "bootproto=\"static\"\n"
                + "IPADDR=192.0.2.5\n"
                + "IPADDR=192.0.2.6\n"
                + "BONDING_OPTS=\"mode=1 miimon=100\"\n"
                + "NOT_A_KEY=x\n"
                + "no delimiter here\n"
                + "\n").getBytes(StandardCharsets.UTF_8));

        Map<InterfaceConfigKey, Object> config = new IfcfgScriptParser("bond0", script).parse();

        assertEquals("bond0", config.get(InterfaceConfigKey.DEVICE));
        // The lower-case key still maps to BOOTPROTO, and the surrounding double quotes are
        // removed from the value.
        assertEquals("static", config.get(InterfaceConfigKey.BOOTPROTO));
        // With IPADDR given twice, the later value is the one kept.
        assertEquals("192.0.2.6", config.get(InterfaceConfigKey.IPADDR));
        // The space inside the quoted value is kept, so the value stays one string.
        assertEquals("mode=1 miimon=100", config.get(InterfaceConfigKey.BONDING_OPTS));
        // Only DEVICE, BOOTPROTO, IPADDR and BONDING_OPTS remain. The comments, NOT_A_KEY, the
        // line without '=' and the blank line add nothing.
        assertEquals(4, config.size());
    }

    @Test(expected = ConfigurationParsingException.class)
    public void missingScriptFails() throws Exception {
        // The file is never created in the folder, so parse has nothing to read.
        new IfcfgScriptParser("eth9", new File(folder.getRoot(), "ifcfg-eth9")).parse();
    }
}
