package com.selrobex.stardog;

import org.openrdf.model.IRI;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Stand-in for the database server's special graph names.
 */
public final class Contexts {

	/**
	 * All graphs, the default graph included.
	 */
	public static final IRI ALL = SimpleValueFactory.getInstance().createIRI("tag:stardog:api:context:all");

	private Contexts() {
	}
}
