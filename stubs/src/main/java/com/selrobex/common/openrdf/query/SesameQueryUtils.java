package com.selrobex.common.openrdf.query;

import org.openrdf.model.Value;
import org.openrdf.queryrender.RenderUtils;

/**
 * Stand-in for the database maker's rendering of values in SPARQL; Sesame's renderer does it.
 */
public final class SesameQueryUtils {

	private SesameQueryUtils() {
	}

	public static String getSPARQLQueryString(Value theValue) {
		return RenderUtils.toSPARQL(theValue);
	}

	/**
	 * As getSPARQLQueryString; blank nodes are written as _:label.
	 */
	public static String getARQSPARQLQueryString(Value theValue) {
		return RenderUtils.toSPARQL(theValue);
	}
}
