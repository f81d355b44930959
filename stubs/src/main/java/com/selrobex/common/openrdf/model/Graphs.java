package com.selrobex.common.openrdf.model;

import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;
import org.openrdf.query.QueryResults;
import org.openrdf.query.GraphQueryResult;

/**
 * Stand-in for the database maker's graph helpers.
 */
public final class Graphs {

	private Graphs() {
	}

	/**
	 * Reads the whole result into a graph.
	 */
	public static Graph newGraph(GraphQueryResult theResult) {
		return new LinkedHashModel(QueryResults.asList(theResult));
	}
}
