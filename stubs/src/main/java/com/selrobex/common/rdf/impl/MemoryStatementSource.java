package com.selrobex.common.rdf.impl;

import org.openrdf.model.Model;

/**
 * Stand-in for the database maker's source of statements held in memory.
 */
public final class MemoryStatementSource {

	private final Model mModel;

	private MemoryStatementSource(Model theModel) {
		mModel = theModel;
	}

	public static MemoryStatementSource of(Model theModel) {
		return new MemoryStatementSource(theModel);
	}

	public Model statements() {
		return mModel;
	}
}
