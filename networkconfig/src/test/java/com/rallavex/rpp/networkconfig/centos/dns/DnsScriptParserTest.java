/*
 * Tests DnsScriptParser on a resolv.conf file. Both ';' and '#' comment lines are skipped,
 * repeated keys are collected in file order, a value with spaces stays one string, and an unknown
 * key and a key with no value are dropped.
 */
package com.rallavex.rpp.networkconfig.centos.dns;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DnsScriptParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void collectsRepeatedKeysInFileOrder() throws Exception {
        File resolvConf = folder.newFile("resolv.conf");
        Files.write(resolvConf.toPath(), ("; comment\n"
                + "# comment\n"
                + "nameserver 192.0.2.1\n"
                + "nameserver 192.0.2.2\n"
                + "search a.local b.local\n"
                + "bogus value\n"
                + "domain\n").getBytes(StandardCharsets.UTF_8));

        // Each key maps to a collection of raw value strings, one per matching line.
        Map<DnsConfigKey, Collection<String>> config = new DnsScriptParser(resolvConf).parse();

        // The two nameserver lines are kept in the order they appear in the file.
        assertEquals(Arrays.asList("192.0.2.1", "192.0.2.2"), config.get(DnsConfigKey.NAMESERVER));
        // The search line's two domains stay together as a single value.
        assertEquals(Arrays.asList("a.local b.local"), config.get(DnsConfigKey.SEARCH));
        // bogus is not a known key and domain has no value, so only NAMESERVER and SEARCH remain.
        assertEquals(2, config.size());
    }
}
