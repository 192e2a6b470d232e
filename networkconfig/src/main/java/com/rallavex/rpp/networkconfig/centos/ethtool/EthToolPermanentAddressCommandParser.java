package com.rallavex.rpp.networkconfig.centos.ethtool;

import com.google.common.base.Joiner;
import com.google.common.collect.ObjectArrays;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.centos.AbstractNetworkCommandParser;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the permanent MAC address reported by ethtool.<br>
 * <br>
 * NOTE: The original output of the ethtool command is not retained and is only
 * available through the parsed objects returned by this class.
 * 
 */
public class EthToolPermanentAddressCommandParser extends AbstractNetworkCommandParser<String> {

    // sudo -n ethtool -P <nicName>
    private static final String[] ETHTOOL_COMMAND_BASE = {
            "-n",
            NetworkConfigConstants.ETHTOOL_CMD.getAbsolutePath(),
            "-P"};

    private final String deviceName;

    /**
     * Creates a command parser for extracting the permanent MAC address of a
     * specified network device.
     * 
     * @param sudoFile - the sudo executable to use or <code>null</code> to use
     *            the sudo executable in the system property directory
     *            {@link NetworkConfigConstants#SUDO_CMD}.
     * @param deviceName
     */
    public EthToolPermanentAddressCommandParser(File sudoFile, String deviceName) {
        // Builds {sudo path, "-n", ethtool path, "-P", deviceName}; -P asks ethtool for the
        // permanent hardware address.
        super(ObjectArrays.concat(sudoFile == null ? NetworkConfigConstants.SUDO_CMD.getAbsolutePath() : sudoFile.getAbsolutePath(), ObjectArrays.concat(ETHTOOL_COMMAND_BASE, deviceName)));
        this.deviceName = deviceName;
    }

    @Override
    public StreamConsumer<String> getStdoutConsumer(InputStream stdout) {
        return new EthToolPermanentAddressStreamConsumer(this.command, this.deviceName, stdout);
    }

    /**
     * Assigns the pertinent information parsed from command output to the
     * appropriate object.
     * 
     */
    protected static final class EthToolPermanentAddressStreamConsumer extends
            StreamConsumer<String> {

        private static final Logger LOG = LoggerFactory.getLogger(EthToolPermanentAddressStreamConsumer.class);

        private static final String LINE_PREFIX = "Permanent address: ";

        // reads output one line at a time
        private final BufferedReader reader;

        private final String deviceName;

        private String permAddr;

        protected EthToolPermanentAddressStreamConsumer(String[] cmd, String deviceName, InputStream inputStream) {
            super(Joiner.on(" ").join(cmd), inputStream);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            this.deviceName = deviceName;
        }

        @Override
        protected long consume() throws IOException {
            String line = reader.readLine();
            if (line != null) {
                // Every line overwrites the result, so the last line read wins. The prefix is
                // removed wherever it appears, and a line without it is kept whole, e.g.
                // "Permanent address: 00:11:22:33:44:55" gives "00:11:22:33:44:55".
                permAddr = line.replace(LINE_PREFIX, "");
                return line.length();
            } else {
                return -1;
            }
        }

        @Override
        protected String getReturnObject() {
            // Null if the command printed no lines.
            return permAddr;
        }
    }
}
