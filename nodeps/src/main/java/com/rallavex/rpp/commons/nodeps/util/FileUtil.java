package com.rallavex.rpp.commons.nodeps.util;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File utils
 * 
 *
 */
public class FileUtil {

	private static final Logger LOG = LoggerFactory.getLogger(FileUtil.class);
	
	private FileUtil() { }
	
	/**
	 * Just close the closeables. IF something unspeakable occurs, don't do it loudly (if even at all)
	 * 
	 * @param closeables
	 */
	public static void close(Closeable... closeables) {
		close("Could not close Closeable. Ignored exception.", closeables);		
	}
	
	/**
	 * Like above but logs the message if unable to close
	 * 
	 * @param closeables
	 */
	public static void close(String message, Closeable... closeables) {

		// A null array is ignored; null elements are skipped below.
		if (closeables == null) {
			return;
		}
		
      for (Closeable closeable : closeables) {
          // Only IOException is caught; a runtime exception skips the remaining closeables.
          try {
               if (null != closeable) {
                  closeable.close();
               }
          }
          catch (IOException iox) {
        	  // Swallowed at trace level so the remaining closeables still get closed.
        	  if (LOG.isTraceEnabled()) {
        		  LOG.trace(message, iox);
        	  }
          }
      }
	}
	
	
}
