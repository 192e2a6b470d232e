/*
 * Checks that the chkconfig stream consumer maps each service to its on/off state per runlevel,
 * and leaves out the blank line and the xinetd section.
 */
package com.rallavex.rpp.networkconfig.centos.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ChkconfigStreamConsumerTest {

    @Test
    public void readsRunlevelLinesAndSkipsXinetdServices() throws Exception {
        // NetworkManager is followed by a space before the tab, yet its map key has no trailing
        // space.
        String listing = "NetworkManager \t0:off\t1:off\t2:on\t3:on\t4:on\t5:on\t6:off\n"
                + "wired_supplicant\t0:off\t1:off\t2:off\t3:off\t4:off\t5:on\t6:off\n"
                + "\n"
                + "xinetd based services:\n"
                + "\tchargen-dgram: \toff\n"
                + "\trsync:         \ton\n";

        Map<String, Map<Integer, Boolean>> services;
        try (ChkconfigStreamConsumer consumer = new ChkconfigStreamConsumer(
                new ByteArrayInputStream(listing.getBytes(StandardCharsets.UTF_8)))) {
            services = consumer.call();
        }

        Map<Integer, Boolean> expected = new HashMap<>();
        // Builds runlevels 0 to 6 with only level 5 on, as in the wired_supplicant line.
        for (int level = 0; level <= 6; level++) {
            expected.put(level, level == 5);
        }
        assertEquals(expected, services.get("wired_supplicant"));
        assertEquals(Boolean.TRUE, services.get("NetworkManager").get(3));
        // Only the two runlevel lines become entries; xinetd entries such as rsync add none.
        assertEquals(2, services.size());
    }
}
