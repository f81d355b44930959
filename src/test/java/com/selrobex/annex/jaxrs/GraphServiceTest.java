/*
 * Runs the graph web service end to end against a database loaded with the sample data once per
 * class, and builds a fresh service before each test. The entity helper asserts status 200 and
 * unwraps the body, and list wraps a single query parameter as the list the service methods take.
 * The tests cover create, read with chosen fields, paging, sorting, filtering, listing by
 * property, replace, patch, delete, namespaces and reasoning, and check the status codes for
 * unknown ids, bad input and database failures. All tests share one database and JUnit fixes no
 * order among them, so each test that writes creates ids no other test uses.
 */
package com.selrobex.annex.jaxrs;

import static com.selrobex.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrobex.TestServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.ws.rs.core.Response;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GraphServiceTest {

	static final String JSON = "application/json";
	static ServletConfig config;
	GraphService graph;

	@BeforeClass
	public static void loadSample() throws Exception {
		config = TestServer.database("graph");
	}

	@Before
	public void openService() {
		graph = GraphService.newGraphService(config);
		// initParams is called after construction and before any request, so the settings are read
		// from the config first.
		graph.initParams();
	}

	static String entity(Response theResponse) {
		// Any test that uses entity therefore fails at once on an error status, instead of
		// comparing the text of an error body.
		assertEquals(200, theResponse.getStatus());
		return theResponse.getEntity().toString();
	}

	static List<String> list(String theValue) {
		// A null value stays null, meaning the parameter is absent, rather than becoming a list
		// that holds null.
		return theValue == null ? null : Collections.singletonList(theValue);
	}

	@Test
	public void createsAResourceInACollectionAndWithoutOne() {
		assertTrue(entity(graph.createResource("foaf:Person", JSON, body("{\"@id\":\"ex:dave\",\"foaf:name\":\"Dave\"}"))).contains("\"foaf:name\":\"Dave\""));
		assertTrue(entity(graph.getResource("foaf:Person", "ex:dave", null)).contains("Dave"));
		// The generic form takes the collection from @type in the body, and the test expects a
		// resource stored under a full IRI to be found again by its ex: CURIE.
		entity(graph.createGenericResource(JSON, body("{\"@id\":\"http://example.org/erin\",\"@type\":\"foaf:Person\",\"foaf:name\":\"Erin\"}")));
		assertTrue(entity(graph.getGenericResource("ex:erin", null)).contains("Erin"));
		// A body that is not JSON yields an empty object with status 200 rather than an error.
		assertEquals("{}", entity(graph.createResource("foaf:Person", "text/plain", body("Frank"))));
	}

	@Test
	public void readsOnlyTheChosenFieldsAndAnswersUnknownIds() {
		// Fields are passed as a bracketed list, and only the named property comes back, so age is
		// absent.
		String alice = entity(graph.getResource("foaf:Person", "ex:alice", list("[foaf:name]")));
		assertTrue(alice.contains("Alice Smith"));
		assertFalse(alice.contains("foaf:age"));
		// An unknown id gives 204 through the generic lookup but 404 when looked up within a
		// collection.
		assertEquals(204, graph.getGenericResource("ex:nobody", null).getStatus());
		assertEquals(404, graph.getResource("foaf:Person", "ex:nobody", null).getStatus());
	}

	@Test
	public void listsPagedOrderedAndFiltered() {
		// Limit 1 and offset 1, with [foaf:age,-1] sorting by age in descending order: the older
		// person comes first and is skipped, leaving only the younger one.
		String page = entity(graph.getCollection("foaf:Person", 1, 1, list("[foaf:age,-1]"), list("[foaf:name]"), null));
		assertTrue(page, page.contains("Bob Jones") && !page.contains("Alice"));
		// Filters take the form (property|operator|value) with the QueryOperators keys; $gt 30
		// keeps the person over 30 and drops the other.
		String older = entity(graph.getCollection("foaf:Person", null, null, null, list("[foaf:name]"), list("(foaf:age|$gt|30)")));
		assertTrue(older.contains("Alice Smith") && !older.contains("Bob"));
		// A filter without its value is answered as a bad request.
		assertEquals(400, graph.getCollection("foaf:Person", null, null, null, null, list("(foaf:age|$gt)")).getStatus());
	}

	@Test
	public void listsByProperty() {
		// Lists the subjects that use the property; the sample person with no knows link is left
		// out.
		String knowing = entity(graph.getCollectionUsingProperty("foaf:knows", null, null, null, list("[foaf:name]"), null));
		assertTrue(knowing.contains("Alice Smith") && knowing.contains("Carol White") && !knowing.contains("Bob"));
	}

	@Test
	public void answersDatabaseFailuresAsServerErrors() {
		// The '>' in the value cannot stand inside an IRI in the query, so the database query
		// fails and both list methods answer 500.
		List<String> badIri = list("(foaf:knows|$eq|ex:a>b)");
		assertEquals(500, graph.getCollection("foaf:Person", null, null, null, null, badIri).getStatus());
		assertEquals(500, graph.getCollectionUsingProperty("foaf:knows", null, null, null, null, badIri).getStatus());
	}

	@Test
	public void replacesAndPatches() {
		entity(graph.createResource("foaf:Person", JSON, body("{\"@id\":\"ex:gina\",\"foaf:name\":\"Gina\"}")));
		// A replacement body whose @id differs from the id in the path answers 404.
		assertEquals(404, graph.updateResource("foaf:Person", "ex:gina", JSON, body("{\"@id\":\"ex:other\",\"foaf:name\":\"X\"}")).getStatus());
		// Unlike createResource, which answers 200 with {}, replace answers 400 to a body that is
		// not JSON.
		assertEquals(400, graph.updateResource("foaf:Person", "ex:gina", "text/plain", body("X")).getStatus());
		entity(graph.updateResource("foaf:Person", "ex:gina", JSON, body("{\"@id\":\"ex:gina\",\"@type\":\"foaf:Person\",\"foaf:name\":\"Georgina\"}")));
		assertTrue(entity(graph.getResource("foaf:Person", "ex:gina", null)).contains("Georgina"));
		entity(graph.updateGenericResource("ex:gina", JSON, body("{\"@id\":\"ex:gina\",\"@type\":\"foaf:Person\",\"foaf:name\":\"Gin\"}")));
		// The match includes the quotes because the old value, Georgina, contains Gin and would
		// otherwise pass the check.
		assertTrue(entity(graph.getResource("foaf:Person", "ex:gina", null)).contains("\"Gin\""));
		// A patch adds one property without sending a full body and answers {}; patching an
		// unknown id answers 404.
		assertEquals("{}", entity(graph.patchResource("foaf:Person", "ex:gina", JSON, body("{\"foaf:nick\":\"G\"}"))));
		assertTrue(entity(graph.getGenericResource("ex:gina", null)).contains("\"foaf:nick\":\"G\""));
		assertEquals(404, graph.patchResource("foaf:Person", "ex:nobody", JSON, body("{\"foaf:nick\":\"G\"}")).getStatus());
	}

	@Test
	public void deletes() {
		entity(graph.createResource("foaf:Person", JSON, body("{\"@id\":\"ex:hank\",\"foaf:name\":\"Hank\"}")));
		assertEquals("{}", entity(graph.deleteResource("foaf:Person", "ex:hank")));
		assertEquals(404, graph.getResource("foaf:Person", "ex:hank", null).getStatus());
		entity(graph.createResource("foaf:Person", JSON, body("{\"@id\":\"ex:ivan\",\"foaf:name\":\"Ivan\"}")));
		assertEquals("{}", entity(graph.deleteGenericResource("ex:ivan")));
		// After a generic delete the id reads as 204, the same as an id that never existed.
		assertEquals(204, graph.getGenericResource("ex:ivan", null).getStatus());
	}

	@Test
	public void givesTheNamespaces() {
		// The namespaces object maps each full namespace IRI to its prefix, not the prefix to the
		// IRI.
		assertTrue(entity(graph.namespaces()).contains("\"http://xmlns.com/foaf/0.1/\":\"foaf\""));
	}

	@Test
	public void listsInferredMembersOnlyWithReasoning() {
		// The reasoning service is built directly and handed the config through its field, rather
		// than through newGraphService.
		GraphServiceReasoning reasoning = new GraphServiceReasoning();
		reasoning.mConfig = config;
		reasoning.initParams();
		List<String> names = list("[foaf:name]");
		// One sample resource is a Person only by inference. With reasoning it is listed under
		// Person and under Person's superclass Agent, while the plain service does not list it
		// under Person.
		assertTrue(entity(reasoning.getCollection("foaf:Agent", null, null, null, names, null)).contains("Carol White"));
		assertTrue(entity(reasoning.getCollection("foaf:Person", null, null, null, names, null)).contains("Carol White"));
		assertFalse(entity(graph.getCollection("foaf:Person", null, null, null, names, null)).contains("Carol White"));
		// Looking up a single resource within a collection also takes inferred membership into
		// account.
		assertTrue(entity(reasoning.getResource("foaf:Agent", "ex:carol", null)).contains("Carol White"));
	}
}
