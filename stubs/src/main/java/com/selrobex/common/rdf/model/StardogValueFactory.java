package com.selrobex.common.rdf.model;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Stand-in for the database server's value factory: Sesame's own.
 */
public final class StardogValueFactory {

	private StardogValueFactory() {
	}

	public static ValueFactory instance() {
		return SimpleValueFactory.getInstance();
	}
}
