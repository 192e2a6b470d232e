package com.rallavex.rpp.networkconfig.centos;

import com.rallavex.rpp.networkconfig.centos.util.ParseUtils;
import com.rallavex.rpp.networkconfig.exceptions.ConfigurationParsingException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for parsing network scripts.
 * OS-specific classes should extend this to implement specific configurations
 * 
 * It follows the format:
 * 
 * <config-key><delimiter><value>
 * 
 * {@link #COMMENT_DELIMITERS} configures the script's comment delimeters
 * {@link #PARSE_DELIMITER} configures the script's splitting delimeter. it's '=' by default.
 * 
 * There is no abstraction for repeated options (e.g. search). It takes the last one.
 * 
 *
 * @param <E> this needs to reflect the option set for the given script
 */
public abstract class AbstractNetworkScriptParser<E extends Enum<E>, V> {

	/**
	 * The class logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger(AbstractNetworkScriptParser.class);
	
	
	/**
	 * The characters to use as line comments. 
	 * Default is '#'
	 */
	protected Character[] COMMENT_DELIMITERS = { '#' };
	
	/**
	 * The character to use for parsing configuration entries
	 */
	protected Character PARSE_DELIMITER = '=';
	
	/**
	 * Choose a log prefix for this class
	 */
	protected final String logPrefix; 
	
	/**
	 * The network script file
	 */
	private final File scriptFile;
	
	/**
	 * This holds the parsed key/values for outside consumption
	 */
	protected Map<E, V> configMap = new HashMap<E, V>();
	
	/**
	 * This abstraction can delegate parsing to a ParseUtils object
	 */
	protected ParseUtils parseUtils = new ParseUtils(PARSE_DELIMITER.toString());

	/**
	 * Provides access to the implementation's {@link Enum} configuration keys 
	 * at runtime.
	 * 
	 * @return the runtime {@link Enum} class
	 */
	abstract protected Class<E> getConfigKeyClass();
	
	/**
	 * Subclasses define this method for error checking or extra processing of the supplied valueText
	 * 
	 * @param key
	 * @param valueText
	 */
	abstract protected void addMapEntry(E key, String valueText);
	
	/**
	 * Retrieves the {@link Enum} key matching the supplied keyText, as a value.
	 * 
	 * @param keyText
	 * @return
	 */
	protected E getConfigKey(String keyText) {
		// Key text is upper-cased before lookup, so "bootproto" in a script matches the BOOTPROTO
		// constant.
		return parseUtils.getConfigKey(keyText.toUpperCase(), getConfigKeyClass());
	}

	
	/**
	 * Constructor
	 * 
	 * @param logPrefix
	 * @param scriptFile
	 */
	public AbstractNetworkScriptParser(String logPrefix, File scriptFile) {
		this.logPrefix = logPrefix;
		this.scriptFile = scriptFile;
	}
	
	/**
	 * This method performs a simple parse of the centos keys/values from an 
	 * interface configuration script.
	 * 
	 * @return
	 * @throws ConfigurationParsingException
	 */
	public Map<E, V> parse() throws ConfigurationParsingException {
		
		// The same map instance is cleared and refilled on every call, so a map returned by an
		// earlier parse changes on the next one.
		configMap.clear();
		
		// Both readers are closed by try-with-resources, even when a line handler throws.
		try (FileReader fr = new FileReader(scriptFile);
				LineNumberReader reader = new LineNumberReader(fr)) {
			
			LOG.trace("Parsing network configuration script:{}", scriptFile);

			String line = null;
			while((line = reader.readLine()) != null) {
				
				// skip lines that start with comments
				boolean isComment = false;
				// A line counts as a comment only when its first non-blank character is a
				// delimiter; a trailing comment after a value stays in the value.
				for (Character c : COMMENT_DELIMITERS) {
					if (line.trim().startsWith(c.toString())) {
						isComment = true;
						break;
					}
				}
				if (isComment)
					continue;
				
				String[] parts = parseUtils.splitLineAtDelimiter(line);
				// A null value part means the line could not be split at the delimiter; such lines
				// are skipped without a warning.
				if (parts[1] == null)
					continue;
				
				try {
					// An unknown key throws IllegalArgumentException, which is caught below so the
					// rest of the file is still read.
					E option = getConfigKey(parts[0].trim());
					
					// With the subclasses shown, a repeated key replaces the earlier one, so the
					// last occurrence wins.
					addMapEntry(option, parts[1].trim());
					
				} catch (IllegalArgumentException e) {
					// if the option is not recognized, skip it
					LOG.warn("[{}] Ignoring unrecognized network configuration [{}] at line {}", logPrefix, line, reader.getLineNumber());
				}
				
			}

		} catch (IOException e) {
			// Only I/O failures abort the parse; entries read before the failure stay in
			// configMap.
			final String msg = "Unable to retrieve configuration from: "+scriptFile;
			LOG.error(msg, e);
			throw new ConfigurationParsingException(msg, e);
		}
		
		return configMap;
	}
	
	
}
