package com.selrobex.stardog.security;

import com.selrobex.stardog.StardogException;

/**
 * Stand-in for the database server's security failure.
 */
public class StardogSecurityException extends StardogException {

	private static final long serialVersionUID = 1L;

	public StardogSecurityException(String theMessage) {
		super(theMessage);
	}
}
