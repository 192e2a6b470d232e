/*
 * Signals that writing or applying a configuration failed; its three constructors pass the
 * message, the cause or both straight to NetworkConfigurationException.
 */
package com.rallavex.rpp.networkconfig.exceptions;

/**
 * A configuration could not be written or applied.
 */
public class ConfigurationSaveException extends NetworkConfigurationException {

    private static final long serialVersionUID = 1L;

    public ConfigurationSaveException(String message) {
        super(message);
    }

    public ConfigurationSaveException(String message, Throwable e) {
        super(message, e);
    }

    public ConfigurationSaveException(Throwable e) {
        super(e);
    }
}
