package com.rallavex.rpp.networkconfig.exceptions;

/**
 * A configuration value, or an operation on the live configuration, is not valid.
 */
public class InvalidNetworkConfigurationException extends NetworkConfigurationException {

    private static final long serialVersionUID = 1L;

    public InvalidNetworkConfigurationException(String message) {
        super(message);
    }

    public InvalidNetworkConfigurationException(String message, Throwable e) {
        super(message, e);
    }

    public InvalidNetworkConfigurationException(Throwable e) {
        super(e);
    }
}
