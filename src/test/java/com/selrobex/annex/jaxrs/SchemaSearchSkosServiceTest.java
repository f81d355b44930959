/*
 * Runs the schema inspection, search and SKOS services against a sample database loaded once per
 * class; each test builds fresh services from the shared config. Class and property trees are
 * checked by parsing the JSON and walking the nodes with find. Superclass lists, searches and the
 * narrower-concept tree are checked mostly through the response text. One test inserts a triple
 * after loading, so later searches in that test must see data added at run time.
 */
package com.selrobex.annex.jaxrs;

import static com.selrobex.annex.jaxrs.GraphServiceTest.entity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrobex.TestServer;

import javax.servlet.ServletConfig;

import org.junit.BeforeClass;
import org.junit.Test;

public class SchemaSearchSkosServiceTest {

	static ServletConfig config;

	@BeforeClass
	public static void loadSample() throws Exception {
		config = TestServer.database("schema");
	}

	/**
	 * The expanded node of the type, searched depth-first.
	 */
	static JsonObject find(JsonObject theNode, String theType) {
		// A node matches only when it has subtypes, so a leaf of the same type is passed over and
		// the search goes on to find the expanded occurrence; a type that appears only as a leaf
		// gives null.
		if (theNode.get("type").getAsString().equals(theType) && theNode.has("subtypes")) {
			return theNode;
		}
		// A node without subtypes is treated as having none, so the recursion stops there.
		for (JsonElement aChild : theNode.has("subtypes") ? theNode.getAsJsonArray("subtypes") : new JsonArray()) {
			JsonObject aFound = find(aChild.getAsJsonObject(), theType);
			if (aFound != null) {
				return aFound;
			}
		}
		return null;
	}

	SchemaInspectService schema() {
		SchemaInspectService aService = new SchemaInspectService();
		// Each service is configured by setting mConfig and then calling initParams, in that
		// order.
		aService.mConfig = config;
		aService.initParams();
		return aService;
	}

	SearchService search() {
		SearchService aService = new SearchService();
		aService.mConfig = config;
		aService.initParams();
		return aService;
	}

	@Test
	public void buildsTheClassTreeWithLabelsAndCounts() {
		SchemaInspectService schema = schema();
		String first = entity(schema.getClassTree());
		// A second call must return identical text, so the tree's content and order must be the
		// same on every call.
		assertEquals(first, entity(schema.getClassTree()));
		JsonObject tree = JsonParser.parseString(first).getAsJsonObject().getAsJsonObject("classTree");
		assertEquals("http://www.w3.org/2002/07/owl#Thing", tree.get("type").getAsString());
		JsonObject agent = find(tree, "http://xmlns.com/foaf/0.1/Agent");
		// The label is matched within its JSON text, whatever shape that text has.
		assertTrue(agent.get("label").toString().contains("Akteur"));
		JsonObject person = find(tree, "http://xmlns.com/foaf/0.1/Person");
		// Each node carries a count; in the sample data the count for Person is 3.
		assertEquals(3, person.get("count").getAsInt());
		assertTrue(person.get("subtypes").toString().contains("http://example.org/Researcher"));
		assertTrue(find(tree, "http://example.org/Researcher").get("label").toString().contains("Forscher"));
	}

	@Test
	public void buildsThePropertyTreeWithReasoning() {
		JsonObject tree = JsonParser.parseString(entity(schema().getPropertyTree())).getAsJsonObject().getAsJsonObject("propertyTree");
		// The property tree is rooted at rdf:Property, and the count and label for name are read
		// from its node.
		assertEquals("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property", tree.get("type").getAsString());
		JsonObject name = find(tree, "http://xmlns.com/foaf/0.1/name");
		assertEquals(3, name.get("count").getAsInt());
		assertTrue(name.get("label").toString().contains("Name"));
	}

	@Test
	public void listsTheSuperclassesOfACurieAndAnIri() {
		String curie = entity(schema().getProperty("ex:Researcher"));
		// A CURIE argument is echoed as given under class, and the response lists Person and,
		// above Person, Agent.
		assertTrue(curie.startsWith("{\"class\":\"ex:Researcher\""));
		assertTrue(curie.contains("http://xmlns.com/foaf/0.1/Person") && curie.contains("http://xmlns.com/foaf/0.1/Agent"));
		assertTrue(entity(schema().getProperty("http://xmlns.com/foaf/0.1/Person")).contains("http://xmlns.com/foaf/0.1/Agent"));
		// A value that cannot be used as an IRI in the query answers 500, not 400.
		assertEquals(500, schema().getProperty("<bad>").getStatus());
	}

	@Test
	public void searchesResourcesByTypePage() {
		// The arguments are the term, a type and two paging numbers; each result carries uri,
		// types with labels, and matches with the matched string.
		JsonObject found = JsonParser.parseString(entity(search().getSearchResults("alice", null, null, null))).getAsJsonObject();
		JsonObject alice = found.getAsJsonArray("results").get(0).getAsJsonObject();
		assertEquals("http://example.org/alice", alice.get("uri").getAsString());
		assertTrue(alice.get("types").toString().contains("\"label\":\"Person\""));
		assertTrue(alice.get("matches").toString().contains("\"string\":\"Alice Smith\""));
		assertTrue(entity(search().getSearchResults("alice", "foaf:Person", 5, 0)).contains("example.org/alice"));
		// Limiting the search to a type the hit does not have gives an empty results array, and so
		// does the page (1, 1), so the term has a single hit.
		assertEquals(0, JsonParser.parseString(entity(search().getSearchResults("alice", "ex:Researcher", null, null))).getAsJsonObject().getAsJsonArray("results").size());
		assertEquals(0, JsonParser.parseString(entity(search().getSearchResults("alice", null, 1, 1))).getAsJsonObject().getAsJsonArray("results").size());
		// An empty term answers {} with 200 instead of a results object, and a malformed type
		// CURIE answers 400.
		assertEquals("{}", entity(search().getSearchResults("", null, null, null)));
		assertEquals(400, search().getSearchResults("alice", "ex:<bad>", null, null).getStatus());
	}

	@Test
	public void searchesPropertiesClassesAndIndividuals() throws Exception {
		// Partial terms match, so a two-letter start finds the property.
		String properties = entity(search().getPropertySearchResults("na", null, null, null, true));
		assertTrue(properties.contains("http://xmlns.com/foaf/0.1/name"));
		// A domain limits the results to properties of that class: the Researcher domain finds
		// topic but not name.
		String inDomain = entity(search().getPropertySearchResults("to", "ex:Researcher", null, null, true));
		assertTrue(inDomain.contains("http://example.org/topic") && !inDomain.contains("foaf/0.1/name"));
		assertTrue(entity(search().getPropertySearchResults("name", "foaf:Person", null, null, false)).contains("http://xmlns.com/foaf/0.1/name"));
		assertTrue(entity(search().getClassSearchResults("pers", null, null, true)).contains("http://xmlns.com/foaf/0.1/Person"));
		JsonArray individuals = JsonParser.parseString(entity(search().getIndividualSearchResults("ali", null, null, null, true))).getAsJsonObject().getAsJsonArray("results");
		assertEquals(1, individuals.size());
		assertFalse(entity(search().getIndividualSearchResults("smi", null, null, null, true)).contains("Carol"));
		// Inserts a triple whose subject IRI holds a percent-encoded character; the individual
		// search must then return that IRI with its encoding unchanged.
		TestServer.kernel().connect("schema").update("INSERT DATA { <http://example.org/caf%C3%A9> <http://example.org/note> 'Zed cafe' }", null).execute();
		assertTrue(entity(search().getIndividualSearchResults("zed", null, null, null, true)).contains("http://example.org/caf%C3%A9"));
	}

	@Test
	public void buildsTheNarrowerConceptTree() {
		SkosService skos = new SkosService();
		skos.mConfig = config;
		skos.initParams();
		String tree = entity(skos.conceptTree("http://example.org/naturalSciences"));
		// The exact string shows that each narrower concept nests under children and that a leaf
		// has no children key at all; it also fixes the order of siblings and of keys.
		assertEquals("{\"uri\":\"http://example.org/naturalSciences\",\"children\":[{\"uri\":\"http://example.org/biology\"},"
				+ "{\"uri\":\"http://example.org/physics\",\"children\":[{\"uri\":\"http://example.org/quantumPhysics\"}]}]}", tree);
	}
}
