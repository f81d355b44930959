package com.selrobex.stardog.protocols.http.annex.openrdf;

import com.selrobex.stardog.query.Query;

import org.openrdf.query.BooleanQuery;
import org.openrdf.query.impl.AbstractQuery;

/**
 * A Sesame boolean query that runs the server's prepared ASK query.
 */
final class AnnexBooleanQuery extends AbstractQuery implements BooleanQuery {

	private final Query<Boolean> mQuery;

	AnnexBooleanQuery(final Query<Boolean> theQuery) {
		mQuery = theQuery;
	}

	@Override
	public boolean evaluate() {
		return mQuery.execute();
	}
}
