package com.selrobex.common.base;

import java.util.HashMap;

/**
 * Stand-in for the database server's option map: named settings handed to a connection.
 */
public final class Options extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public static Options create() {
		return new Options();
	}
}
