package com.rallavex.rpp.networkconfig.centos.ethtool;

import com.google.common.base.Joiner;
import com.google.common.collect.ObjectArrays;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.NetworkDriverInfo;
import com.rallavex.rpp.networkconfig.centos.AbstractNetworkCommandParser;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts driver information reported by ethtool that we may have interest in.<br>
 * <br>
 * NOTE: The original output of the ethtool command is not retained and is only
 * available through the parsed objects returned by this class.
 * 
 */
public class EthToolDriverInfoCommandParser extends AbstractNetworkCommandParser<NetworkDriverInfo> {

    // sudo -n ethtool -i <nicName>
    private static final String[] ETHTOOL_COMMAND_BASE = {
        "-n",
        NetworkConfigConstants.ETHTOOL_CMD.getAbsolutePath(),
        "-i"};

    private final String deviceName;

    /**
     * Creates a command parser for extracting the driver information about a
     * specified network device.
     * 
     * @param sudoFile - the sudo executable to use or <code>null</code> to use
     *            the sudo executable in the system property directory
     *            {@link NetworkConfigConstants#SUDO_CMD}.
     * @param deviceName
     */
    public EthToolDriverInfoCommandParser(File sudoFile, String deviceName) {
        // Builds {sudo path, "-n", ethtool path, "-i", deviceName}; -i asks ethtool for driver
        // information.
        super(ObjectArrays.concat(sudoFile == null ? NetworkConfigConstants.SUDO_CMD.getAbsolutePath() : sudoFile.getAbsolutePath(), ObjectArrays.concat(ETHTOOL_COMMAND_BASE, deviceName)));
        this.deviceName = deviceName;
    }

    @Override
    public StreamConsumer<NetworkDriverInfo> getStdoutConsumer(InputStream stdout) {
        return new EthToolDriverInfoStreamConsumer(this.command, this.deviceName, stdout);
    }

    /**
     * Assigns the pertinent information parsed from command output to the
     * appropriate object.
     * 
     */
    protected static final class EthToolDriverInfoStreamConsumer extends
            StreamConsumer<NetworkDriverInfo> {

        /**
         * Used to match lines in the output that match expected values.<br>
         * <br>
         * This is preferable to having a switch on the strings we'd expect to
         * get back from the command, as ethtool output can vary significantly
         * across platforms or device configurations. This enum and its regular
         * expressions can compensate for this variation by allowing for
         * indentation and extra items on the lines, and has the added bonus of
         * being a convenient way to enforce a specific kind of output.
         * 
         * Add and change values as required.
         * 
         */
        enum LineKey {
            /**
             * Patterns are anchored to the start of the trimmed line, so "firmware-version:" never
             * matches DRIVER_VERSION and each line feeds at most one field.
             */
            DRIVER_NAME("^driver: *(?<name>.*)$"),
            DRIVER_VERSION("^version: *(?<ver>.*)$"),
            FIRMWARE_VERSION("^firmware-version: *(?<ver>.*)$");

            private final Pattern linePattern;

            LineKey(String lineRegex) {
                linePattern = Pattern.compile(lineRegex);
            }

            /**
             * Get a matcher for this line type over the specified string.
             * 
             * @param line
             * @return Matcher for this enum's regular expression over the
             *         trimmed string, or over an empty string if the string is
             *         <code>null</code>
             */
            public Matcher matcher(String line) {
                if (line == null) {
                    return linePattern.matcher("");
                } else {
                    return linePattern.matcher(line.trim());
                }
            }

            /**
             * Converts a key to its string representation. All alpha characters
             * are converted to lower case and underscores are replaced with
             * spaces.
             * 
             * @return key string, e.g. for <code>DEBUG_INFO</code> the return
             *         value would be "debug info"
             */
            @Override
            public String toString() {
                return this.name().toLowerCase().replaceAll("_", " ");
            }

        }

        private static final Logger LOG = LoggerFactory.getLogger(EthToolDriverInfoStreamConsumer.class);

        private static final String GROUP_NAME = "name";
        private static final String GROUP_VER = "ver";

        // reads output one line at a time
        private BufferedReader reader;

        private final String deviceName;

        /**
         * Each field stays null if its line is absent or empty. If a line repeats, the last value
         * wins.
         */
        private String driverName;
        private String driverVersion;
        private String firmwareVersion;

        protected EthToolDriverInfoStreamConsumer(String[] cmd, String deviceName, InputStream inputStream) {
            super(Joiner.on(" ").join(cmd), inputStream);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            this.deviceName = deviceName;
        }

        @Override
        public void close() {
            // The reader is cleared only after a successful close, so repeated close calls are
            // harmless.
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException ioe) {
                    LOG.error("could not close reader", ioe);
                }
            }
            super.close();
        }

        @Override
        protected long consume() throws IOException {
            // Handles one line per call and returns its length, or -1 at end of stream. Lines that
            // match no key are read and ignored.
            String line = reader.readLine();
            if (line != null) {

                for (LineKey key : LineKey.values()) {
                    Matcher lineMatcher = key.matcher(line);
                    if (lineMatcher.matches()) {
                        switch (key) {
                            case DRIVER_NAME:
                                handleDriverNameMatch(lineMatcher);
                                break;
                            case DRIVER_VERSION:
                                handleDriverVersionMatch(lineMatcher);
                                break;
                            case FIRMWARE_VERSION:
                                handleFirmwareVersionMatch(lineMatcher);
                                break;
                        }
                    }
                }
                return line.length();
            } else {
                return -1;
            }
        }

        private void handleDriverNameMatch(Matcher lineMatcher) {
            // ".*" may capture nothing. In that case the field is left unchanged and the line is
            // logged only at trace level.
            String value = lineMatcher.group(GROUP_NAME).trim();
            if (value != null && !value.isEmpty()) {
                driverName = value.trim();
            } else {
                LOG.trace("[{}] Ignoring driver name - missing value", deviceName);
            }
        }

        private void handleDriverVersionMatch(Matcher lineMatcher) {
            String value = lineMatcher.group(GROUP_VER).trim();
            if (value != null && !value.isEmpty()) {
                driverVersion = value.trim();
            } else {
                LOG.trace("[{}] Ignoring driver version - missing value", deviceName);
            }
        }

        private void handleFirmwareVersionMatch(Matcher lineMatcher) {
            String value = lineMatcher.group(GROUP_VER).trim();
            if (value != null && !value.isEmpty()) {
                firmwareVersion = value.trim();
            } else {
                LOG.trace("[{}] Ignoring firmware version - missing value", deviceName);
            }
        }

        @Override
        protected NetworkDriverInfo getReturnObject() {
            // Values missing from the output reach NetworkDriverInfo as null.
            NetworkDriverInfo info = new NetworkDriverInfo(driverName, driverVersion);
            info.setFirmwareVersion(firmwareVersion);
            return info;
        }
    }
}
