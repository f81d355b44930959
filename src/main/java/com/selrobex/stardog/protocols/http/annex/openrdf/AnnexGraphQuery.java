/*
 * Adapts a prepared server graph query to the Sesame GraphQuery interface: evaluate runs it and
 * returns its result, and the handler form streams that result into an RDFHandler.
 */
package com.selrobex.stardog.protocols.http.annex.openrdf;

import com.selrobex.stardog.query.Query;

import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryResults;
import org.openrdf.query.impl.AbstractQuery;
import org.openrdf.rio.RDFHandler;

/**
 * A Sesame graph query that runs the server's prepared CONSTRUCT or DESCRIBE query.
 */
final class AnnexGraphQuery extends AbstractQuery implements GraphQuery {

	private final Query<GraphQueryResult> mQuery;

	AnnexGraphQuery(final Query<GraphQueryResult> theQuery) {
		mQuery = theQuery;
	}

	@Override
	public GraphQueryResult evaluate() {
		return mQuery.execute();
	}

	@Override
	public void evaluate(final RDFHandler theHandler) {
		// Each call runs the query afresh through evaluate(), and QueryResults.report feeds the
		// resulting statements to the handler.
		QueryResults.report(evaluate(), theHandler);
	}
}
