package com.rallavex.rpp.networkconfig.exceptions;

/**
 * A configuration file or a command's output could not be read or parsed.
 */
public class ConfigurationParsingException extends NetworkConfigurationException {

    private static final long serialVersionUID = 1L;

    public ConfigurationParsingException(String message) {
        super(message);
    }

    public ConfigurationParsingException(String message, Throwable e) {
        super(message, e);
    }

    public ConfigurationParsingException(Throwable e) {
        super(e);
    }
}
