/*
 * Supplies network configuration writers as a singleton factory: each getInstance call makes a
 * fresh temporary directory and hands it to a new FileSystemNetworkConfigurationWriter as its
 * root, so no two writers share a directory.
 */
package com.rallavex.rpp.networkconfig.filesystem;

import com.rallavex.rpp.networkconfig.centos.NetworkConfigurationWriter;
import com.rallavex.rpp.networkconfig.centos.util.Factory;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum FileSystemNetworkConfigurationWriterFactory implements Factory<NetworkConfigurationWriter> {

    INSTANCE;

    private static final Logger LOG =
            LoggerFactory.getLogger(FileSystemNetworkConfigurationWriterFactory.class);

    private static final String PREFIX = "fs-net-config";
    private static final String SUFFIX = "tmp";
    private static final String MKDIR_FAIL = "Failed to create temporary directory";

    protected File createTempDirectory(String prefix, String suffix) throws IOException {
        // createTempFile reserves a unique name, fs-net-config followed by generated characters
        // and tmp, as a plain file.
        final File tmpDir = File.createTempFile(prefix, suffix);
        // The file is deleted and the same path recreated as a directory, so the directory gets
        // the unique name; either step failing raises IOException.
        if (!tmpDir.delete()) {
            LOG.error(MKDIR_FAIL);
            throw new IOException(MKDIR_FAIL);
        }

        if (!tmpDir.mkdir()) {
            LOG.error(MKDIR_FAIL);
            throw new IOException(MKDIR_FAIL);
        } else {
            // Deletion at JVM exit succeeds only if the directory is empty by then.
            tmpDir.deleteOnExit();
            return tmpDir;
        }
    }

    @Override
    public NetworkConfigurationWriter getInstance() throws SecurityException {
        try {
            return new FileSystemNetworkConfigurationWriter(createTempDirectory(PREFIX, SUFFIX));
        } catch (IOException e) {
            // getInstance() declares no checked exception,
            // so wrap the failure in a runtime exception
            throw new SecurityException(e);
        }
    }
}
