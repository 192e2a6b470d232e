package com.rallavex.rpp.networkconfig.exceptions;

import com.rallavex.rpp.commons.nodeps.RppException;

/**
 * Base of the checked exceptions raised while reading, validating or applying a network configuration.
 */
public class NetworkConfigurationException extends RppException {

    private static final long serialVersionUID = 1L;

    public NetworkConfigurationException(String message) {
        super(message);
    }

    public NetworkConfigurationException(String message, Throwable e) {
        super(message, e);
    }

    public NetworkConfigurationException(Throwable e) {
        super(e);
    }
}
