package com.selrobex.stardog.db;

import com.selrobex.stardog.StardogException;

/**
 * Stand-in for the database server's failure of a database operation.
 */
public class DatabaseException extends StardogException {

	private static final long serialVersionUID = 1L;

	public DatabaseException(Throwable theCause) {
		super(theCause);
	}
}
