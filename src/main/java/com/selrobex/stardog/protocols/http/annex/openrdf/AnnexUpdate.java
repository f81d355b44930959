package com.selrobex.stardog.protocols.http.annex.openrdf;

import com.selrobex.stardog.query.Query;

import org.openrdf.query.Update;
import org.openrdf.query.impl.AbstractUpdate;

/**
 * A Sesame update that runs the server's prepared SPARQL update.
 */
final class AnnexUpdate extends AbstractUpdate implements Update {

	private final Query<?> mUpdate;

	AnnexUpdate(final Query<?> theUpdate) {
		mUpdate = theUpdate;
	}

	@Override
	public void execute() {
		mUpdate.execute();
	}
}
