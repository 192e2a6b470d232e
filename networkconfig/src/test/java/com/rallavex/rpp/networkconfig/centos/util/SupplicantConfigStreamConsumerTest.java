/*
 * Round-trips a wired supplicant file. A LanSecurityConfig is written by the configuration writer,
 * read back by SupplicantConfigStreamConsumer, and written again, and the text of the two files
 * must match.
 */
package com.rallavex.rpp.networkconfig.centos.util;

import static org.junit.Assert.assertEquals;

import com.rallavex.rpp.networkconfig.centos.CentosNetworkConfigurationWriter;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SupplicantConfigStreamConsumerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writtenSupplicantFileIsReadBack() throws Exception {
        LanSecurityConfig config = new LanSecurityConfig();
        config.setMethod("PEAP");
        config.setProtocol("auth=MSCHAPV2");
        config.setUserName("user");
        config.setPassword("secret");
        config.setCaCertFile("ca.pem");
        File written = write(config);

        try (SupplicantConfigStreamConsumer consumer = new SupplicantConfigStreamConsumer(
            new FileInputStream(written))) {
            // Writing the read-back config a second time and comparing texts shows whether any
            // field the writer emits is lost by the consumer.
            assertEquals(FileUtils.readFileToString(written, StandardCharsets.UTF_8),
                FileUtils.readFileToString(write(consumer.call()), StandardCharsets.UTF_8));
        }
    }

    /**
     * Each call makes a new folder as the writer's root, so the two writes never overwrite each
     * other. The file lands under etc/wpa_supplicant with the device name in its file name.
     */
    private File write(LanSecurityConfig config) throws Exception {
        File root = folder.newFolder();
        new CentosNetworkConfigurationWriter(root).writeLanSecurity(config, "eth0");
        return new File(root, "etc/wpa_supplicant/wired_supplicant-ieth0.conf");
    }
}
