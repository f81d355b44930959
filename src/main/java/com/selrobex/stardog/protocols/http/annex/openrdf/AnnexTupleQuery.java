/*
 * Adapts a prepared server SELECT query to the Sesame TupleQuery interface, returning its result
 * from evaluate or reporting that result's rows to a TupleQueryResultHandler.
 */
package com.selrobex.stardog.protocols.http.annex.openrdf;

import com.selrobex.stardog.query.Query;

import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandler;
import org.openrdf.query.impl.AbstractQuery;

/**
 * A Sesame tuple query that runs the server's prepared SELECT query.
 */
final class AnnexTupleQuery extends AbstractQuery implements TupleQuery {

	private final Query<TupleQueryResult> mQuery;

	AnnexTupleQuery(final Query<TupleQueryResult> theQuery) {
		mQuery = theQuery;
	}

	@Override
	public TupleQueryResult evaluate() {
		return mQuery.execute();
	}

	@Override
	public void evaluate(final TupleQueryResultHandler theHandler) {
		// The handler form calls evaluate(), so each call runs the query again rather than reusing
		// an earlier result.
		QueryResults.report(evaluate(), theHandler);
	}
}
