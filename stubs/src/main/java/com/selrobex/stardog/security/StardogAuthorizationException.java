package com.selrobex.stardog.security;

/**
 * Stand-in for the database server's refusal of an operation to a user.
 */
public class StardogAuthorizationException extends StardogSecurityException {

	private static final long serialVersionUID = 1L;

	public StardogAuthorizationException(String theMessage) {
		super(theMessage);
	}
}
