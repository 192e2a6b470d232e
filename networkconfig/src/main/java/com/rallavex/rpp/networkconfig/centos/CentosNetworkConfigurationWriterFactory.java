/*
 * Supplies CentosNetworkConfigurationWriter objects through the shared Factory interface, and
 * every call to getInstance builds a new writer on its own freshly created temporary directory.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.centos.util.Factory;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CentosNetworkConfigurationWriterFactory implements Factory<NetworkConfigurationWriter> {


	/**
	 * The singleton
	 */
	INSTANCE;

	private static final Logger LOG = LoggerFactory.getLogger(CentosNetworkConfigurationWriterFactory.class);

	private static final String PREFIX = "centos-net-config";
	private static final String SUFFIX = "tmp";

	private static final String MKDIR_FAIL = "Failed to create temporary directory";

	/**
	 * Creates a temporary directory that is deleted on exit.
	 * 
	 * @return the new directory
	 */
	protected File createTempDirectory(String prefix, String suffix) throws IOException {

		// createTempFile reserves a unique name; the file is then deleted and a directory is made
		// under the same name, and failure of either step raises an IOException.
		final File tmpDir = File.createTempFile(prefix, suffix);
		if (!tmpDir.delete()) {
			LOG.error(MKDIR_FAIL);
			throw new IOException(MKDIR_FAIL);
		}
		if (!tmpDir.mkdir()) {
			LOG.error(MKDIR_FAIL);
			throw new IOException(MKDIR_FAIL);
		}
		// deleteOnExit removes the directory when the JVM exits, but only if it is empty by then.
		tmpDir.deleteOnExit();

		return tmpDir;
	}
	
	@Override
	public NetworkConfigurationWriter getInstance() throws SecurityException {

		try {
			return new CentosNetworkConfigurationWriter(createTempDirectory(PREFIX, SUFFIX));
		
		} catch (IOException e) {
			// The I/O failure is rethrown as an unchecked SecurityException, the only exception
			// getInstance declares.
			throw new SecurityException(e);
		}
	}
		
}
