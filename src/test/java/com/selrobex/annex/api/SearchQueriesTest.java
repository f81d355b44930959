/*
 * Checks the SPARQL text that SearchQueries builds for each search type, with and without the text
 * index, by looking for fragments in the output. The helper always searches for a term that
 * contains an apostrophe, so the expected fragments show the term escaped as \' inside a quoted
 * literal.
 */
package com.selrobex.annex.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchQueriesTest {

	static String build(SearchQueries.Type theType, boolean isSearchable, String theDomain) {
		return SearchQueries.newBuilder("it's", isSearchable).type(theType).domain(theDomain).build();
	}

	@Test
	public void buildsEachTypeWithAndWithoutTheTextIndex() {
		assertTrue(build(SearchQueries.Type.GENERIC, true, null).contains("textMatch> 'it\\'s'"));
		// With the index, a property search adds a trailing wildcard to the term, and a domain
		// containing a space is written as an IRI with the space percent-encoded.
		assertTrue(build(SearchQueries.Type.PROPERTY, true, null).contains("'it\\'s*'"));
		assertTrue(build(SearchQueries.Type.PROPERTY, true, "urn:a b").contains("<urn:a%20b>"));
		// Without the index no textMatch appears, whether or not a domain is given.
		assertFalse(build(SearchQueries.Type.PROPERTY, false, "urn:d").contains("textMatch"));
		assertFalse(build(SearchQueries.Type.PROPERTY, false, null).contains("textMatch"));
		assertTrue(build(SearchQueries.Type.CLASS, true, null).contains("textMatch"));
		assertFalse(build(SearchQueries.Type.CLASS, false, null).contains("textMatch"));
		assertTrue(build(SearchQueries.Type.INDIVIDUAL, true, null).contains("textMatch"));
		assertFalse(build(SearchQueries.Type.INDIVIDUAL, false, null).contains("textMatch"));
	}

	/**
	 * A generic search needs the index; without it, building fails with an AssertionError.
	 */
	@Test(expected = AssertionError.class)
	public void refusesGenericSearchWithoutTheTextIndex() {
		build(SearchQueries.Type.GENERIC, false, null);
	}
}
