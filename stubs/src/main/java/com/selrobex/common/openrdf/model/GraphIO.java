package com.selrobex.common.openrdf.model;

import java.io.Writer;

import org.openrdf.model.Graph;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.Rio;

/**
 * Stand-in for the database maker's graph writer: Sesame's Rio does the writing.
 */
public final class GraphIO {

	private GraphIO() {
	}

	public static void writeGraph(Graph theGraph, Writer theWriter, RDFFormat theFormat) throws RDFHandlerException {
		Rio.write(theGraph, theWriter, theFormat);
	}
}
