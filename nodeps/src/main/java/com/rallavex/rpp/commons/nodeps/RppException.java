/*
 * Checked application exception whose constructors pass message and cause straight to Exception,
 * so callers can catch wrapped failures in one type.
 */
package com.rallavex.rpp.commons.nodeps;

/**
 * Generic RPP application specific exception
 * 
 *
 */
public class RppException extends Exception {

	
	private static final long serialVersionUID = 5372981928838220134L;

	public RppException(String message) {
        super(message);
    }

    public RppException(String message, Throwable e) {
        super(message, e);
    }

    /**
     * With only a cause, the message becomes the cause's toString, or null when the cause is null.
     */
    public RppException(Throwable e) {
        super(e);
    }

    public RppException() {
        super();
    }
}
