/*
 * Writes network configuration under a given root directory through the CentOS writer, but writes
 * no LAN security output for interfaces whose security is disabled.
 */
package com.rallavex.rpp.networkconfig.filesystem;

import com.rallavex.rpp.networkconfig.centos.CentosNetworkConfigurationWriter;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationSaveException;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link NetworkConfigurationWriter} which uses only the filesystem as a resource.
 */
public class FileSystemNetworkConfigurationWriter extends CentosNetworkConfigurationWriter {
    private static final Logger LOG = LoggerFactory.getLogger(FileSystemNetworkConfigurationWriter.class);

    public FileSystemNetworkConfigurationWriter(File rootDir) throws IOException {
        super(rootDir);
    }

    @Override
    public void writeLanSecurity(LanSecurityConfig config, String device) throws ConfigurationSaveException {
        // With security disabled nothing is written for the device, so the parent's security
        // writing runs only for enabled configs.
        if (config.isEnabled()) {
            super.writeLanSecurity(config, device);
        }
    }
}
