/*
 * Checks the Sesame RepositoryConnection that AnnexRepository provides over the kernel's
 * "connection" database: statements in the default and named graphs, begin, commit and rollback,
 * and namespace reads and edits. The database is prepared and a new connection opened before each
 * test.
 */
package com.selrobex.stardog.protocols.http.annex.openrdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrobex.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.query.QueryResults;
import org.openrdf.repository.RepositoryConnection;

public class AnnexRepositoryConnectionTest {

	static final ValueFactory VF = SimpleValueFactory.getInstance();
	static final IRI FRED = VF.createIRI("http://example.org/fred");
	static final IRI NAME = VF.createIRI("http://xmlns.com/foaf/0.1/name");
	static final IRI GRAPH = VF.createIRI("http://example.org/graph");
	RepositoryConnection connection;

	@Before
	public void open() throws Exception {
		TestServer.database("connection");
		connection = new AnnexRepository(TestServer.kernel(), "connection").getConnection();
	}

	@Test
	public void addsAndFindsStatementsInTheDefaultAndNamedGraphs() {
		Literal fred = VF.createLiteral("Fred");
		connection.begin();
		connection.add(FRED, NAME, fred);
		connection.add(FRED, NAME, VF.createLiteral("Frederick"), GRAPH);
		connection.commit();
		// Passing no contexts matches every graph, so both names are found.
		assertEquals(2, QueryResults.asList(connection.getStatements(FRED, NAME, null, false)).size());
		// Restricting the read to GRAPH returns the Frederick statement, carrying that graph as
		// its context.
		assertEquals(GRAPH, QueryResults.asList(connection.getStatements(FRED, null, null, false, GRAPH)).get(0).getContext());
		// A null Resource context selects only the default graph.
		assertTrue(QueryResults.asList(connection.getStatements(FRED, NAME, null, false, (Resource) null)).contains(VF.createStatement(FRED, NAME, fred)));
		assertTrue(connection.hasStatement(FRED, NAME, fred, false));
		connection.begin();
		// Removing with no context takes out the "Fred" statement, while the Frederick statement
		// in GRAPH stays, as the last check shows.
		connection.remove(FRED, NAME, fred);
		connection.commit();
		assertFalse(connection.hasStatement(FRED, NAME, fred, false));
		assertTrue(connection.hasStatement(FRED, NAME, null, false, GRAPH));
	}

	@Test
	public void rollbackDiscardsTheTransaction() {
		long size = connection.size();
		connection.begin();
		connection.add(VF.createIRI("http://example.org/ghost"), NAME, VF.createLiteral("Ghost"));
		assertTrue(connection.isActive());
		// Rollback ends the transaction, and the size returns to the value read before begin.
		connection.rollback();
		assertFalse(connection.isActive());
		assertEquals(size, connection.size());
		// The test passes only if commit does not throw once no transaction is active.
		connection.commit();
	}

	@Test
	public void readsAndRemovesNamespaces() {
		assertEquals("http://xmlns.com/foaf/0.1/", connection.getNamespace("foaf"));
		// The database starts with foaf and more than four namespaces in all.
		assertTrue(QueryResults.asList(connection.getNamespaces()).size() > 4);
		connection.setNamespace("two", "http://example.org/two/");
		assertEquals("http://example.org/two/", connection.getNamespace("two"));
		// Removing the skos prefix makes its lookup null, as is the lookup of a prefix that was
		// never defined.
		connection.removeNamespace("skos");
		assertNull(connection.getNamespace("skos"));
		assertNull(connection.getNamespace("nothing"));
	}
}
