package com.selrobex.common.rdf.query;

/**
 * Stand-in for the database maker's SPARQL helpers.
 */
public final class SPARQLUtil {

	public enum QueryType {
		SELECT, GRAPH, DESCRIBE, ASK
	}

	private SPARQLUtil() {
	}

	/**
	 * The query form, read from the first keyword after the PREFIX and BASE declarations.
	 */
	public static QueryType getType(String theQuery) {
		String aBody = theQuery.replaceAll("(?is)^(\\s|#[^\\n]*|PREFIX\\s+[^:\\s]*:\\s*<[^>]*>|BASE\\s*<[^>]*>)*", "");
		String aKeyword = aBody.split("[^A-Za-z]", 2)[0].toUpperCase();
		switch (aKeyword) {
			case "SELECT":
				return QueryType.SELECT;
			case "CONSTRUCT":
				return QueryType.GRAPH;
			case "DESCRIBE":
				return QueryType.DESCRIBE;
			case "ASK":
				return QueryType.ASK;
			default:
				throw new IllegalArgumentException("Not a query: " + theQuery);
		}
	}
}
