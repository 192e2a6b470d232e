package com.rallavex.rpp.networkconfig.centos.ip.route;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.centos.util.ExecutorManager;
import com.rallavex.rpp.networkconfig.centos.util.Factory;
import com.rallavex.rpp.networkconfig.centos.util.LoggingStreamConsumer;
import com.rallavex.rpp.networkconfig.centos.util.NetworkCommand;
import com.rallavex.rpp.networkconfig.centos.util.ProcessBuilderNetworkCommandFactory;
import com.rallavex.rpp.networkconfig.centos.util.RppExecutorManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the names of routing tables. Has a single file to store the name,number combinations. This
 * class concerns itself only with read/write of this file and nothing about the actual route table entries in the OS.
 */
public final class RouteTableNameManager extends ConcurrentHashMap<String, Integer> {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(RouteTableNameManager.class);

    private static RouteTableNameManager instance = null;

    /**
     * clear() restores these names, and store() writes them in their own section. An entry counts
     * as reserved only when both name and id match.
     */
    private static final RouteTableNameEntry[] RESERVED_ENTRIES = new RouteTableNameEntry[]{
        new RouteTableNameEntry("local", NetworkConfigConstants.LOCAL_ROUTE_TABLE_ID),
        new RouteTableNameEntry("main", NetworkConfigConstants.MAIN_ROUTE_TABLE_ID),
        new RouteTableNameEntry("default", NetworkConfigConstants.DEFAULT_ROUTE_TABLE_ID),
        new RouteTableNameEntry("unspec", NetworkConfigConstants.UNSPEC_ROUTE_TABLE_ID)};

    private ExecutorManager executorManager = RppExecutorManager.INSTANCE;

    private final Factory<NetworkCommand> networkCommandFactory = ProcessBuilderNetworkCommandFactory.INSTANCE;

    /**
     * Built once on the first call; locking on the class keeps two first callers from building two
     * instances.
     */
    public static final RouteTableNameManager getInstance() {

        synchronized (RouteTableNameManager.class) {
            if (instance == null) {
                instance = new RouteTableNameManager();
            }
        }

        return instance;
    }

    /**
     * Field initializers run before the constructor body, so the constructor's load() reads this
     * path.
     */
    private File tablesFile = NetworkConfigConstants.ROUTE_TABLES_FILE;
    private File sudoFile = NetworkConfigConstants.SUDO_CMD;
    private File mvFile = new File("/bin/mv");

    /**
     * Assign the file location to use and reload the table names from it
     * 
     * @param tablesFile file path absolute to use in lieu of default
     */
    public void setTablesFile(final File tablesFile) {
        this.tablesFile = tablesFile;
        // Clearing first drops names from the previous file and restores the reserved ones. Names
        // in the new file may then override reserved ids.
        clear();
        try {
            load(); // load table names from file
        }
        catch (final IOException e) {
            final String msg = "Failed to load tables from: " + tablesFile;
            LOG.warn(msg);
        }
    }

    /**
     * Assign the sudo file location to use
     * 
     * @param sudoFile file path absolute to use in lieu of default
     */
    public void setSudoFile(final File sudoFile) {
        this.sudoFile = sudoFile;
    }

    /**
     * Assign the mv file location to use
     * 
     * @param mvFile file path absolute to use in lieu of default
     */
    public void setMvFile(final File mvFile) {
        this.mvFile = mvFile;
    }

    /**
     * Sets the {@code ExecutorManager} to use to acquire {@code ExecutorService} instances.
     * 
     * @param executorManager {@code ExecutorManager} to use to acquire {@code ExecutorService} instances.
     */
    public void setExecutorManager(final ExecutorManager executorManager) {
        this.executorManager = executorManager;
    }

    /**
     * Each usable line is "<id>\t<name>" with exactly one tab, e.g. "100\tmgmt" gives mgmt=100.
     * Space-separated, blank or extra-column lines are logged and skipped, and a repeated name
     * keeps its last id.
     */
    private synchronized void load() throws IOException {

        try (final LineNumberReader reader = new LineNumberReader(new FileReader(tablesFile))) {

            String line = null;

            while ((line = reader.readLine()) != null) {

                if (line.trim().startsWith("#")) {
                    // ignore commented lines
                    continue;
                }

                final String[] lineElements = line.split("\t");

                if (lineElements.length != 2) {
                    LOG.warn("Ignoring unexpected format for route tables entry [{}]", line);
                    continue;
                }

                int tableId = 0;
                try {
                    tableId = Integer.parseInt(lineElements[0]);
                }
                catch (final NumberFormatException e) {
                    LOG.warn("Ignoring non-numeric table ID for route tables entry [{}]", line);
                    continue;
                }

                // don't call #put(K, V) because of pre-check
                super.put(lineElements[1], tableId);
            }
        }
    }

    /**
     * Reserved entries are not added here; they exist only if the file lists them or after
     * clear().
     */
    private RouteTableNameManager() {
        super(256);

        try {
            load(); // load table names from file
        }
        catch (final IOException e) {
            final String msg = "Failed to load route tables file [" + tablesFile + "]";
            LOG.warn(msg);
        }
    }

    /**
     * Overridden to do a sanity check and prevent setting values outside of the range [0,255]
     * 
     * @see java.util.concurrent.ConcurrentHashMap#put(java.lang.Object, java.lang.Object)
     * @throws NullPointerException if key or value is {@code null}.
     * @throws IllegalArgumentException if value is outside of the range [0,255].
     */
    @Override
    public Integer put(final String key, final Integer value) {
        if ((value == null) || (key == null)) {
            throw new NullPointerException("Both key and value must be non-null");
        }
        if ((value < 0) || (value > 255)) {
            throw new IllegalArgumentException("Value must be in the range [0,255]");
        }

        return super.put(key, value);
    }

    /**
     * Saves the current entries into a temporary file, then moves it over the route tables file (keeping a backup of
     * the existing file).
     * 
     * @throws IOException when the file cannot be saved.
     */
    public synchronized void store() throws IOException {
        // Writing a temp file first lets a single mv replace the tables file instead of rewriting
        // it in place.
        final File tempFile = File.createTempFile("rt_tables", ".tmp");
        try (Writer writer = new FileWriter(tempFile)) {

            // reserved
            writer.write(Joiner.on("\n").join("#", "# reserved values", "#"));
            writer.write("\n");
            for (final Map.Entry<String, Integer> entry : entrySet()) {
                // contains calls the map entry's equals, which for a Map.Entry compares key and
                // value. So "main" with a non-reserved id lands in the local section.
                if (Arrays.asList(RESERVED_ENTRIES).contains(entry)) {
                    writer.write(Joiner.on("\t").join(entry.getValue(), entry.getKey()));
                    writer.write("\n");
                }
            }

            // local
            writer.write(Joiner.on("\n").join("#", "# local", "#"));
            writer.write("\n");
            for (final Map.Entry<String, Integer> entry : entrySet()) {
                if (!Arrays.asList(RESERVED_ENTRIES).contains(entry)) {
                    writer.write(Joiner.on("\t").join(entry.getValue(), entry.getKey()));
                    writer.write("\n");
                }
            }
        }

        // escalate privilege of `mv`
        try (final NetworkCommand cmd = networkCommandFactory.getInstance()) {

            // [sudo -n] mv -b <new file> <tables file>
            final List<String> cmdLineArgs = new ArrayList<>();
            if (sudoFile != null) {
                cmdLineArgs.add(sudoFile.getAbsolutePath());
                // -n makes sudo fail instead of prompting for a password. With no sudo file, mv
                // runs directly.
                cmdLineArgs.add("-n");

            }
            cmdLineArgs.add(mvFile.getAbsolutePath());
            // -b keeps the existing tables file as a backup before it is overwritten.
            cmdLineArgs.add("-b");
            cmdLineArgs.add(tempFile.getAbsolutePath());
            cmdLineArgs.add(tablesFile.getAbsolutePath());

            cmd.setCommandToExecute(cmdLineArgs.toArray(new String[cmdLineArgs.size()]));
            // Merging stderr into stdout lets the one consumer below drain all output, so the
            // command cannot stall on a full error pipe.
            cmd.setRedirectErrorStream(true);
            if (cmd.execute() != NetworkCommand.CommandStatus.CMD_STARTED) {
                throw new IOException("Failed to launch command to replace existing tables file with new version");
            }

            try (LoggingStreamConsumer stdoutConsumer = new LoggingStreamConsumer("stdout", cmd.getStdoutStream(),
                    LoggingStreamConsumer.LogLevel.TRACE)) {
                executorManager.getExecutorService().submit(stdoutConsumer);
                cmd.waitFor(2);

                // A missing exit code counts as failure, same as a non-zero one.
                if ((cmd.getExitCode() == null) || (cmd.getExitCode() != 0)) {
                    throw new IOException("Failed to replace existing tables file with new version");
                }
            }
        }
    }

    /**
     * Overridden to make sure the reserved route table entries are added again after clearing.
     * 
     * @see java.util.concurrent.ConcurrentHashMap#clear()
     */
    @Override
    public void clear() {
        super.clear();
        for (final Map.Entry<String, Integer> entry : RESERVED_ENTRIES) {
            // This goes through the checked put, so every reserved id must lie in [0,255] or
            // clear() throws.
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Describes a reserved name/id pair. equals accepts any Map.Entry with the same key and value.
     */
    private static final class RouteTableNameEntry implements Map.Entry<String, Integer> {

        private final String key;
        private Integer value;

        public RouteTableNameEntry(final String key, final Integer value) {
            super();
            this.key = key;
            this.value = value;
        }

        /**
         * @return name
         */
        @Override
        public String getKey() {
            return key;
        }

        /**
         * @return table ID
         */
        @Override
        public Integer getValue() {
            return value;
        }

        @Override
        public Integer setValue(final Integer value) {
            final Integer oldValue = this.value;
            this.value = value;
            return oldValue;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Map.Entry)) {
                return false;
            }
            final Map.Entry<?, ?> that = (Map.Entry<?, ?>) obj;
            return (getKey().equals(that.getKey()) && getValue().equals(that.getValue()));

        }

        @Override
        public int hashCode() {
            // Hashes the "name:id" text rather than using the Map.Entry hash formula, so it agrees
            // with equals only among these entries.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return Joiner.on(":").join(getKey(), getValue());
        }
    }
}
