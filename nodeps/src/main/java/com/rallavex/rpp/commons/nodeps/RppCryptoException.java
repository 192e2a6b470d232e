package com.rallavex.rpp.commons.nodeps;

/**
 * Exception to indicate and wrap issues with cryptography exceptions
 * 
 *
 */
public class RppCryptoException extends RppException {

	
	private static final long serialVersionUID = -6966996936320019636L;

	/**
	 * Cause must be an Exception, narrower than RppException's Throwable constructor.
	 */
	public RppCryptoException(String message, Exception e) {

        super(message, e);

    }

    
}
