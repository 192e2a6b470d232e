package com.rallavex.rpp.networkconfig.centos.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamConsumer that parses the listing of <tt>chkconfig</tt> into service name, then runlevel,
 * then whether the service is on in that runlevel.
 * <p>
 * A service line reads <tt>name&lt;TAB&gt;0:off&lt;TAB&gt;1:off&lt;TAB&gt;2:on ... 6:off</tt>.
 * Other lines, such as the <tt>xinetd based services:</tt> section whose lines read
 * <tt>name: on</tt>, have no runlevels and are skipped.
 */
public class ChkconfigStreamConsumer extends StreamConsumer<Map<String, Map<Integer, Boolean>>> {

    private static final Logger LOG = LoggerFactory.getLogger(ChkconfigStreamConsumer.class);

    private static final Pattern RUNLEVEL_PATTERN = Pattern.compile("(\\d+):(on|off)");

    private final Map<String, Map<Integer, Boolean>> runLevelMap = new HashMap<>();
    private final BufferedReader reader;

    public ChkconfigStreamConsumer(InputStream inputStream) {
        super("chkconfig", inputStream);
        reader = new BufferedReader(new InputStreamReader(inputStream));
    }

    @Override
    protected long consume() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            return -1;
        }
        String[] fields = line.trim().split("\\s+");
        Map<Integer, Boolean> levels = new HashMap<>();
        for (int i = 1; i < fields.length; i++) {
            Matcher matcher = RUNLEVEL_PATTERN.matcher(fields[i]);
            if (!matcher.matches()) {
                levels.clear();
                break;
            }
            levels.put(Integer.valueOf(matcher.group(1)), "on".equals(matcher.group(2)));
        }
        if (levels.isEmpty()) {
            LOG.trace("[{}] Skipping line without runlevels [{}]", streamName, line);
        } else {
            runLevelMap.put(fields[0], levels);
        }
        return line.length();
    }

    @Override
    protected Map<String, Map<Integer, Boolean>> getReturnObject() {
        return runLevelMap;
    }
}
