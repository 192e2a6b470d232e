/*
 * Reads supplicant output one line at a time, skips lines that begin with '#', '{' or '}', splits
 * the rest at '=' and collects recognised keys, with double quotes removed, into a map. Each
 * consume call handles a single line and returns -1 at end of stream. getReturnObject builds a
 * LanSecurityConfig from whatever the map holds at that moment, so it sees only the lines already
 * consumed. The reader and the map are per-instance state shared by these calls, and close
 * releases the reader before delegating to the base class.
 */
package com.rallavex.rpp.networkconfig.centos.util;

import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.centos.security.SupplicantConfigHelper;
import com.rallavex.rpp.networkconfig.centos.security.SupplicantConfigKey;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;
import com.rallavex.rpp.networkconfig.security.LanSecurityConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamConsumer that parses supplicant <tt>key=value</tt> output into a {@link LanSecurityConfig}.
 *
 */
public class SupplicantConfigStreamConsumer extends StreamConsumer<LanSecurityConfig> {

    private static final Logger LOG = LoggerFactory.getLogger(SupplicantConfigStreamConsumer.class);

    /**
     * Accumulates parsed values across consume calls. A key that appears twice keeps its last
     * value, because put overwrites.
     */
    private final Map<SupplicantConfigKey, String> configMap = new HashMap<>();
    private LineNumberReader reader;

    private static final Character[] SUPPLICANT_COMMENT_DELIMITERS = new Character[] { '#', '{', '}' };
    private final ParseUtils parseUtils = new ParseUtils("=");

    private static final String LOG_PREFIX = NetworkConfigConstants.SUPPLICANT_CMD.getAbsolutePath();

    public SupplicantConfigStreamConsumer(InputStream inputStream) {
        super(LOG_PREFIX, inputStream);
        // This reader wraps the same stream passed to the superclass, and its line counter
        // supplies the number in the unrecognised-key warning.
        reader = new LineNumberReader(new InputStreamReader(inputStream));
    }

    @Override
    public void close() {
        if (reader != null) {
            try {
                reader.close();
                // The field is cleared only when close succeeds, so a later close retries after a
                // failure instead of skipping it.
                reader = null;
            } catch (IOException ioe) {
                LOG.error("could not close reader", ioe);
            }
        }
        super.close();
    }

    @Override
    protected long consume() throws IOException {
        String line = reader.readLine();

        if (line != null) {
            parseLine(line.trim());
            // The length is measured before trimming and excludes the line terminator, so "  a=b"
            // counts 5. An empty line counts 0, which is still distinct from the -1 end-of-stream
            // signal.
            return line.length();
        }

        return -1;
    }

    private void parseLine(String line) {

        boolean isComment = false;

        for (Character c : SUPPLICANT_COMMENT_DELIMITERS) {
            if (line.trim().startsWith(c.toString())) {
                isComment = true;
                break;
            }
        }

        if (isComment) {
            return;
        }

        String[] parts = parseUtils.splitLineAtDelimiter(line);

        // A line that yields no value part is ignored silently, unlike an unknown key, which is
        // logged.
        if (parts[1] == null) {
            return;
        } else {
            try {
                // An unrecognised key surfaces as IllegalArgumentException. That line is logged
                // and dropped, and parsing continues with the next line.
                SupplicantConfigKey option = parseUtils.getConfigKey(parts[0].trim(), SupplicantConfigKey.class);
                addMapEntry(option, parts[1].trim());
            } catch (IllegalArgumentException e) {
                LOG.warn("[{}] Ignoring unrecognized network configuration [{}] at line {}", LOG_PREFIX, line, reader.getLineNumber());
            }
        }
    }

    private void addMapEntry(SupplicantConfigKey key, String valueText) {
        // NETWORK entries are never stored, so they never reach SupplicantConfigHelper.
        if (key == SupplicantConfigKey.NETWORK) return;

        // Every double quote is removed, not only the outer pair: a value of "home" is stored as
        // home, and a"b"c becomes abc.
        configMap.put(key, valueText.replaceAll("\"", ""));
    }

    @Override
    protected LanSecurityConfig getReturnObject() {
        final LanSecurityConfig config = new LanSecurityConfig();

        try {
            SupplicantConfigHelper.applyConfig(config, configMap);
        } catch (ConfigurationParsingException e) {
            LOG.error("Failed to apply IEEE 802.1x configuration", e);
            // Null rather than a partial config is returned when the collected values cannot be
            // applied, so callers must handle null.
            return null;
        }
        return config;
    }
}
