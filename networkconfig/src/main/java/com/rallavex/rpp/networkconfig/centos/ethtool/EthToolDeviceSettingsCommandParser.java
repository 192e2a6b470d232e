package com.rallavex.rpp.networkconfig.centos.ethtool;

import com.google.common.base.Joiner;
import com.google.common.collect.ObjectArrays;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.centos.AbstractNetworkCommandParser;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;
import com.rallavex.rpp.networkconfig.ethtool.AdvertiseOption;
import com.rallavex.rpp.networkconfig.ethtool.AdvertiseValue;
import com.rallavex.rpp.networkconfig.ethtool.AutoNegotiationOption;
import com.rallavex.rpp.networkconfig.ethtool.DuplexOption;
import com.rallavex.rpp.networkconfig.ethtool.DuplexValue;
import com.rallavex.rpp.networkconfig.ethtool.EthToolOption;
import com.rallavex.rpp.networkconfig.ethtool.SpeedOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts settings reported by ethtool that we may have interest in.<br>
 * <br>
 * NOTE: The original output of the ethtool command is not retained and is only
 * available through the parsed objects returned by this class.
 * 
 */
public class EthToolDeviceSettingsCommandParser extends AbstractNetworkCommandParser<List<EthToolOption<?>>> {

    // sudo -n ethtool <nicName>
    private static final String[] ETHTOOL_COMMAND_BASE = {
            "-n",
            NetworkConfigConstants.ETHTOOL_CMD.getAbsolutePath()};

    /**
     * Used only as a log prefix and to check the "Settings for" line; the parsed output does not
     * depend on it.
     */
    private final String deviceName;

    /**
     * Creates a command parser for extracting the settings of a specified
     * network device.
     * 
     * @param sudoFile - the sudo executable to use or <code>null</code> to use
     *            the sudo executable in the system property directory
     *            {@link NetworkConfigConstants#SUDO_CMD}.
     * @param deviceName
     */
    public EthToolDeviceSettingsCommandParser(File sudoFile, String deviceName) {
        // Builds {sudo path, "-n", ethtool path, deviceName}; with -n, sudo fails instead of
        // waiting for a password.
        super(ObjectArrays.concat(sudoFile == null ? NetworkConfigConstants.SUDO_CMD.getAbsolutePath() : sudoFile.getAbsolutePath(), ObjectArrays.concat(ETHTOOL_COMMAND_BASE, deviceName)));
        this.deviceName = deviceName;
    }

    @Override
    public StreamConsumer<List<EthToolOption<?>>> getStdoutConsumer(InputStream stdout) {
        return new EthToolDeviceSettingsStreamConsumer(this.command, this.deviceName, stdout);
    }

    /**
     * Assigns the pertinent information parsed from command output to the
     * appropriate object.
     * 
     */
    protected static final class EthToolDeviceSettingsStreamConsumer extends
            StreamConsumer<List<EthToolOption<?>>> {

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
             * The name allows only lower-case letters and digits, so a name holding any other
             * character never matches and the device check is skipped.
             */
            DEVICE("Settings for (?<name>[a-z0-9]*):"),
            /**
             * The header is optional so that continuation lines holding only modes also match. A
             * line must hold one or two baseT modes and nothing else, e.g. "Advertised link modes:
             * 10baseT/Half 10baseT/Full" gives speed1=10, duplex1=Half, speed2=10, duplex2=Full; a
             * line with a third mode or a non-baseT mode does not match at all. The link partner's
             * header is matched too, so that its continuation lines are not taken as the device's.
             */
            LINK_MODES("( *(?<modeType>Advertised|Supported|Link partner advertised) link modes:)? *(?<speed1>[0-9]*)baseT/(?<duplex1>Half|Full)( *(?<speed2>[0-9]*)baseT/(?<duplex2>Half|Full))?"),
            AUTO_NEGOTIATE(" *Auto-negotiation: *(?<autoneg>on|off)"),
            DUPLEX(" *Duplex: *(?<duplex1>Half|Full)"),
            /**
             * Only a Mb/s figure matches, so any other speed text yields no SpeedOption.
             */
            SPEED(" *Speed: *(?<speed1>[0-9]*)Mb/s");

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

        private static final Logger LOG = LoggerFactory.getLogger(EthToolDeviceSettingsStreamConsumer.class);

        private static final String GROUP_DEVICE_NAME = "name";
        private static final String GROUP_MODE_TYPE = "modeType";
        private static final String GROUP_SPEED1 = "speed1";
        private static final String GROUP_SPEED2 = "speed2";
        private static final String GROUP_DUPLEX1 = "duplex1";
        private static final String GROUP_DUPLEX2 = "duplex2";
        private static final String GROUP_AUTO_NEG = "autoneg";

        private static final String MODE_TYPE_ADVERTISED = "Advertised";

        // reads output one line at a time
        private BufferedReader reader;

        // gather line information
        private final List<EthToolOption<?>> options = new ArrayList<EthToolOption<?>>();

        private final String deviceName;

        // gather advertise option values
        private final List<AdvertiseValue> linkModes = new ArrayList<AdvertiseValue>();
        /**
         * Carries over between lines, so continuation lines inherit the last header seen. Mode
         * lines before any header stay "unspecified" and are skipped.
         */
        private String modeType = "unspecified";

        protected EthToolDeviceSettingsStreamConsumer(String[] cmd, String deviceName, InputStream inputStream) {
            super(Joiner.on(" ").join(cmd), inputStream);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            this.deviceName = deviceName;
        }

        @Override
        public void close() {
            if (reader != null) {
                try {
                    reader.close();
                    // Cleared only after a successful close, so repeated close calls are harmless
                    // and a failed close is tried again next time.
                    reader = null;
                } catch (IOException ioe) {
                    LOG.error("could not close reader", ioe);
                }
            }
            super.close();
        }

        @Override
        protected long consume() throws IOException {
            // Handles one line per call and returns its length, or -1 at end of stream. Every key
            // is tried against the line, and each matching key runs its handler.
            String line = reader.readLine();
            if (line != null) {

                for (LineKey key : LineKey.values()) {
                    Matcher lineMatcher = key.matcher(line);
                    if (lineMatcher.matches()) {
                        switch (key) {
                        case AUTO_NEGOTIATE:
                            handleAutoNegotiateMatch(lineMatcher);
                            break;
                        case DEVICE:
                            handleDeviceMatch(lineMatcher);
                            break;
                        case DUPLEX:
                            handleDuplexMatch(lineMatcher);
                            break;
                        case LINK_MODES:
                            handleLinkModesMatch(lineMatcher);
                            break;
                        case SPEED:
                            handleSpeedMatch(lineMatcher);
                            break;
                        }
                    }
                }
                // An empty line returns 0, not -1, so reading continues.
                return line.length();
            } else {
                return -1;
            }
        }

        private void handleAutoNegotiateMatch(Matcher lineMatcher) {
            String value = lineMatcher.group(GROUP_AUTO_NEG).trim();
            if (value != null && !value.isEmpty()) {
                // The group is required by the pattern; only "on" gives true.
                AutoNegotiationOption option = new AutoNegotiationOption("on".equals(value));
                options.add(option);
            } else {
                LOG.warn("[{}] Ignoring auto-negotiation setting - missing value", deviceName);
            }
        }

        private void handleSpeedMatch(Matcher lineMatcher) {
            // speed has no corresponding option/value enums
            String value = lineMatcher.group(GROUP_SPEED1).trim();
            if (value != null && !value.isEmpty()) {
                try {
                    // An empty speed group is reported as missing. Digits beyond the int range
                    // throw here, and that value is logged and skipped.
                    Integer speed = Integer.valueOf(value);
                    SpeedOption option = new SpeedOption(speed);
                    options.add(option);
                } catch (NumberFormatException e) {
                    LOG.warn("[{}] Ignoring unrecognized speed setting [{}]", deviceName, value);
                }
            } else {
                LOG.warn("[{}] Ignoring speed setting - missing value", deviceName);
            }
        }

        private void handleDuplexMatch(Matcher lineMatcher) {
            // may be only one capture group
            String value = lineMatcher.group(GROUP_DUPLEX1).trim();
            if (value != null && !value.isEmpty()) {
                try {
                    // Upper-casing turns "Half" or "Full" into a constant name; a name with no
                    // DuplexValue constant throws, and the value is logged and skipped.
                    DuplexValue duplex = DuplexValue.valueOf(value.toUpperCase());
                    DuplexOption option = new DuplexOption(duplex);
                    options.add(option);
                } catch (IllegalArgumentException e) {
                    LOG.warn("[{}] Ignoring unrecognized duplex setting [{}]", deviceName, value);
                }
            } else {
                LOG.warn("[{}] Ignoring duplex setting - missing value", deviceName);
            }
        }

        private void handleLinkModesMatch(Matcher lineMatcher) {
            // may be one or two capture groups for each of these
            String value;
            String speed = null;
            String duplex = null;

            // modeType is optional; without it the previous line's mode type applies
            value = lineMatcher.group(GROUP_MODE_TYPE);
            if (value != null && !value.trim().isEmpty()) {
                modeType = value.trim();
            }

            // we only care about advertised link mode
            if (!MODE_TYPE_ADVERTISED.equals(modeType)) {
                return;
            }

            // get first group of equipment capabilities
            value = lineMatcher.group(GROUP_SPEED1);
            if (value != null && !value.trim().isEmpty()) {
                speed = value.trim();
            }
            value = lineMatcher.group(GROUP_DUPLEX1);
            if (value != null && !value.trim().isEmpty()) {
                duplex = value.trim().toUpperCase();
            }

            // if not all candidates in first group then dump advertisement
            if (speed != null && duplex != null) {
                // translate into AdvertiseValue verifier
                String advertisement = Joiner.on("_").join(duplex, speed);
                // Reset so the second group cannot reuse values from the first.
                speed = null;
                duplex = null;
                try {
                    AdvertiseValue advertiseValue = AdvertiseValue.valueOf(advertisement);
                    linkModes.add(advertiseValue);
                } catch (IllegalArgumentException e) {
                    LOG.warn("[{}] Ignoring unrecognized advertised link mode [{}]", deviceName, advertisement);
                }
            }

            // get second group of equipment capabilities
            value = lineMatcher.group(GROUP_SPEED2);
            if (value != null && !value.trim().isEmpty()) {
                speed = value.trim();
            }
            value = lineMatcher.group(GROUP_DUPLEX2);
            if (value != null && !value.trim().isEmpty()) {
                duplex = value.trim().toUpperCase();
            }

            // if not all candidates in second group then dump advertisement
            if (speed != null && duplex != null) {
                // translate into AdvertiseValue verifier
                String advertisement = Joiner.on("_").join(duplex, speed);
                speed = null;
                duplex = null;
                try {
                    AdvertiseValue advertiseValue = AdvertiseValue.valueOf(advertisement);
                    linkModes.add(advertiseValue);
                } catch (IllegalArgumentException e) {
                    LOG.warn("[{}] Ignoring unrecognized advertised link mode [{}]", deviceName, advertisement);
                }
            }
        }

        private void handleDeviceMatch(Matcher lineMatcher) {
            // only checks the reported device name against the expected one
            String value = lineMatcher.group(GROUP_DEVICE_NAME).trim();
            // A mismatch is only logged; parsing continues and the options are still returned.
            if (value != null && !value.isEmpty() && !value.equals(deviceName)) {
                LOG.warn("Command output does not match expected device name");
            }
        }

        /**
         * All advertised modes from every line are merged into one AdvertiseOption, added after
         * the other options. Each call appends another AdvertiseOption to the same list.
         */
        @Override
        protected List<EthToolOption<?>> getReturnObject() {

            // Add all the link modes to the settings list
            if (linkModes.size() > 0) {
                AdvertiseOption option = new AdvertiseOption(linkModes.toArray(new AdvertiseValue[0]));
                options.add(option);
            }

            // return full list
            return options;
        }
    }
}
