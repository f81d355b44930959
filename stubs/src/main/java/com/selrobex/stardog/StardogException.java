package com.selrobex.stardog;

/**
 * Stand-in for the database server's base exception.
 */
public class StardogException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StardogException(String theMessage) {
		super(theMessage);
	}

	public StardogException(Throwable theCause) {
		super(theCause);
	}
}
