/*
 * Checks the SPARQL text that SPARQLBuilder renders from filter, order, limit and field objects.
 * Assertions match patterns and substrings rather than whole queries, but one of them does depend
 * on the builder's variable numbering.
 */
package com.selrobex.collections;

import static org.junit.Assert.assertTrue;

import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.jsonld.types.IRI;

import java.util.Arrays;

import org.junit.Test;

public class SPARQLBuilderTest {

	@Test
	public void rendersFiltersAlternativesAndOrder() throws Exception {
		LDObject filter = new BasicLDObject();
		// {"$gte": 30} renders as ">=" with a typed int literal; the pattern allows the quotes to
		// repeat.
		filter.append("foaf:age", new BasicLDObject("$gte", 30));
		// A list of values becomes alternatives joined by "||".
		filter.append("foaf:nick", Arrays.asList("a", "b"));
		LDObject order = new BasicLDObject();
		// An order value of -1 means descending; the assertion expects the ordered variable to be
		// ?var3.
		order.append("foaf:age", -1);
		String query = SPARQLBuilder.createInstance().addFilter(filter).orderBy(order).limit(5).renderQuery();
		assertTrue(query, query.matches("(?s).*\\?var\\d >= \"+30\"+\\^\\^<http://www.w3.org/2001/XMLSchema#int>.*"));
		assertTrue(query, query.contains("||"));
		assertTrue(query, query.toLowerCase().contains("order by desc(?var3)") && query.toLowerCase().contains("limit 5"));
	}

	@Test
	public void selectsOnlyTheIncludedFields() throws Exception {
		LDObject fields = new BasicLDObject();
		// 1 includes a field and 0 excludes it, so only foaf:name appears, expanded to its full
		// IRI, and "age" is absent.
		fields.append("foaf:name", 1);
		fields.append("foaf:age", 0);
		String query = SPARQLBuilder.createInstance().getProperties(new IRI("http://example.org/alice"), fields).renderQuery();
		assertTrue(query, query.contains("?p = <http://xmlns.com/foaf/0.1/name>") && !query.contains("age"));
	}

	@Test
	public void excludedFieldsAloneStillRender() throws Exception {
		// With only exclusions, the query still renders and falls back to matching every property
		// of the resource.
		LDObject fields = new BasicLDObject();
		fields.append("foaf:age", 0);
		String query = SPARQLBuilder.createInstance().getProperties(new IRI("http://example.org/alice"), fields).renderQuery();
		assertTrue(query, query.contains("<http://example.org/alice> ?p ?o"));
	}
}
