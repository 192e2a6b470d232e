package com.rallavex.rpp.networkconfig.centos.security;

import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.centos.AbstractNetworkCommandParser;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.centos.util.SupplicantConfigStreamConsumer;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.File;
import java.io.InputStream;

/**
 * Reads the wired supplicant file of a device, which only root may read: the file is printed
 * through sudo and its output parsed into a {@link LanSecurityConfig}.
 */
public class SupplicantConfigurationParser extends AbstractNetworkCommandParser<LanSecurityConfig> {

    /**
     * @param sudoFile
     *            the sudo executable to use or <code>null</code> to use
     *            {@link NetworkConfigConstants#SUDO_CMD}
     * @param deviceName
     *            the device whose file is read
     */
    public SupplicantConfigurationParser(File sudoFile, String deviceName) {
        // sudo -n <print command> <supplicant dir>/wired_supplicant-i<device>.conf
        super((sudoFile == null ? NetworkConfigConstants.SUDO_CMD : sudoFile).getAbsolutePath(), "-n",
            NetworkConfigConstants.SUPPLICANT_CMD.getAbsolutePath(),
            new File(NetworkConfigConstants.SUPPLICANT_DIR, String.format("%s-i%s.conf", "wired_supplicant",
                deviceName)).getAbsolutePath());
    }

    @Override
    public StreamConsumer<LanSecurityConfig> getStdoutConsumer(InputStream stdoutStream) {
        return new SupplicantConfigStreamConsumer(stdoutStream);
    }
}
