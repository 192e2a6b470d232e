/*
 * Runs the hostname command with --fqdn and turns its standard output into the host's fully
 * qualified name as a String. The base parser obtains the consumer that reads this output from
 * getStdoutConsumer.
 */
package com.rallavex.rpp.networkconfig.centos;

import com.google.common.base.Joiner;
import com.rallavex.rpp.networkconfig.NetworkConfigConstants;
import com.rallavex.rpp.networkconfig.centos.util.StreamConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostnameCommandParser extends AbstractNetworkCommandParser<String> {

    /** the class logger */
    static final Logger LOG = LoggerFactory.getLogger(HostnameCommandParser.class);
    
    /**
     * The command is run by absolute path, and the same array, joined with spaces, names the
     * consumer.
     */
    protected static final String[] HOSTNAME_COMMAND = { NetworkConfigConstants.HOSTNAME_CMD.getAbsolutePath(), "--fqdn"};
    
	public HostnameCommandParser() {
		super(HOSTNAME_COMMAND);
	}

	@Override
	public StreamConsumer<String> getStdoutConsumer(InputStream stdout) {
		return new HostnameStreamConsumer(stdout);
	}
	
	/**
	 * Parses the output of the "hostname --fqdn" command into a <code>String</code>.
	 * 
	 * 
	 */
	protected static final class HostnameStreamConsumer extends StreamConsumer<String> {
		
		private BufferedReader reader;

		private String result;
		
		protected HostnameStreamConsumer(InputStream inputStream) {
			super(Joiner.on(" ").join(HOSTNAME_COMMAND), inputStream);
			reader = new BufferedReader(new InputStreamReader(inputStream));
		}
		
		@Override
		public void close() {
			// The reader is set to null after closing, so a second close skips it; a failed close
			// is logged and super.close still runs.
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
	    	
	        // Each call reads one line, stores it trimmed as the result and returns its untrimmed
	        // length; -1 signals the end of output.
	        String line = reader.readLine();
	        if (line != null) {
	        	result = line.trim();
	            return line.length();
	        }
	        return -1;
	    }

	    @Override
	    protected String getReturnObject() {
	        return result;
	    }
	}

}
