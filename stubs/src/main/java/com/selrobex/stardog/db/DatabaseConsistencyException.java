package com.selrobex.stardog.db;

import com.selrobex.stardog.StardogException;

/**
 * Stand-in for the database server's refusal of a change that would leave the data inconsistent.
 */
public class DatabaseConsistencyException extends StardogException {

	private static final long serialVersionUID = 1L;

	public DatabaseConsistencyException(String theMessage) {
		super(theMessage);
	}
}
