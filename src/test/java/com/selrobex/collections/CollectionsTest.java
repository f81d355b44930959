/*
 * Tests the document-style collection API on a Stardog database named "collections", reached over
 * HTTP on localhost:5820 with the default credentials. start creates the database, then gives the
 * DB its own namespaces as context so names such as foaf:Person expand. All tests share the one
 * static DB and use their own resource ids.
 */
package com.selrobex.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.collections.stardog.Stardog;
import com.selrobex.collections.stardog.StardogCredentials;
import com.selrobex.collections.stardog.StardogServerAddress;
import com.selrobex.jsonld.types.IRI;
import com.selrobex.TestServer;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.collect.Lists;

public class CollectionsTest {

	static DB db;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.database("collections");
		db = new Stardog(new StardogServerAddress("http", "localhost", 5820), StardogCredentials.getDefault()).getDB("collections");
		// Using the database's own prefixes as the context lets prefixed names in later objects
		// and filters expand.
		db.setContext(db.getNamespaces());
	}

	@Test
	public void savesFindsUpdatesAndRemovesThroughATypeCollection() throws Exception {
		// A collection keyed by a type IRI holds the instances of that type.
		DBCollection people = db.getCollection(new IRI("foaf:Person"));
		LDObject dave = db.getLDObjectBuilder().fromString(
				"{\"@id\":\"http://example.org/dave\",\"@type\":\"foaf:Person\",\"foaf:name\":\"Dave\",\"foaf:age\":51}");
		people.save(dave);

		LDObject filter = db.getLDObjectBuilder().newLDObject().create();
		// The filter {"foaf:age": {"$gt": 40}} keeps people older than 40, so Dave, at 51,
		// matches.
		filter.append("foaf:age", new BasicLDObject("$gt", 40));
		List<String> names = Lists.newArrayList();
		for (LDObject found : people.find(filter)) {
			names.add(String.valueOf(found.get("foaf:name")));
		}
		assertEquals(Lists.newArrayList("Dave"), names);

		// An update replaces the whole object: foaf:age is left out here, and the read that
		// follows finds it gone.
		people.update(db.getLDObjectBuilder().fromString(
				"{\"@id\":\"http://example.org/dave\",\"@type\":\"foaf:Person\",\"foaf:name\":\"David\"}"));
		LDObject byId = db.getLDObjectBuilder().newLDObject().withId(new IRI("http://example.org/dave")).create();
		LDObject updated = people.findOne(byId);
		assertEquals("David", String.valueOf(updated.get("foaf:name")));
		assertTrue(!updated.containsProperty("foaf:age"));

		people.remove(byId);
		// After remove, findOne returns null for the same id.
		assertNull(people.findOne(db.getLDObjectBuilder().newLDObject().withId(new IRI("http://example.org/dave")).create()));
	}

	@Test
	public void namedAndDynamicCollectionsKeepToTheirOwnMembers() throws Exception {
		// Named collections match only their exact name: "team" differs from "teams" and finds
		// nothing.
		db.getCollection("teams").save(db.getLDObjectBuilder().fromString("{\"@id\":\"http://example.org/reds\",\"foaf:name\":\"Reds\"}"));
		assertEquals(0, Lists.newArrayList((Iterable<LDObject>) db.getCollection("team").find()).size());

		DBCollection people = db.getCollection(new IRI("foaf:Person"));
		people.save(db.getLDObjectBuilder().fromString("{\"@id\":\"http://example.org/erin\",\"@type\":\"foaf:Person\",\"foaf:nick\":\"e\"}"));
		db.getCollection("teams").save(db.getLDObjectBuilder().fromString("{\"@id\":\"http://example.org/blues\",\"foaf:nick\":\"e\"}"));
		// The dynamic collection is defined by a view on @type foaf:Person, so of the two objects
		// with nick "e", only Erin counts; Blues was saved to "teams" without that type.
		LDObject view = db.getLDObjectBuilder().newLDObject().create();
		view.append("@type", new IRI("foaf:Person"));
		LDObject selector = db.getLDObjectBuilder().newLDObject().create();
		selector.append("foaf:nick", "e");
		assertEquals(1, db.getDynamicCollection(view).count(selector));
	}

	@Test
	public void readsLargeIntegersAndLinksNestedListsWithoutIds() throws Exception {
		DBCollection people = db.getCollection(new IRI("foaf:Person"));
		// 3000000000 is larger than the int maximum of 2147483647, so it is stored as xsd:integer
		// and read back as a long. The two foaf:knows entries have no @id, yet both are kept in
		// the list.
		people.save(db.getLDObjectBuilder().fromString("{\"@id\":\"http://example.org/gus\",\"@type\":\"foaf:Person\","
				+ "\"foaf:age\":{\"@value\":\"3000000000\",\"@type\":\"http://www.w3.org/2001/XMLSchema#integer\"},"
				+ "\"foaf:knows\":[{\"foaf:name\":\"Ann\"},{\"foaf:name\":\"Bob\"}]}"));
		LDObject gus = people.findOne(db.getLDObjectBuilder().newLDObject().withId(new IRI("http://example.org/gus")).create());
		assertEquals(3000000000L, gus.get("foaf:age"));
		assertEquals(2, ((List<?>) gus.get("foaf:knows")).size());
	}
}
