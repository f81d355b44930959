/*
 * Tests IRI parsing and prefix compaction, how LDObjects compact keys on reading JSON and expand
 * them in getProperties, JSON output of quotes and chars, context editing on JsonLDImpl, and
 * merging of properties. CONTEXT maps the foaf prefix and is shared by several tests.
 */
package com.selrobex.jsonld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrobex.collections.LDObject;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.collections.impl.LDObjectBuilder;
import com.selrobex.jsonld.types.IRI;
import com.selrobex.jsonld.types.JsonLDValue;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.openrdf.model.impl.SimpleValueFactory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

public class JsonLDTest {

	/**
	 * Copying the immutable map into a HashMap yields a mutable context.
	 */
	static final Map<String, IRI> CONTEXT = Maps.newHashMap(ImmutableMap.of("foaf", new IRI("http://xmlns.com/foaf/0.1/")));

	@Test
	public void iriTakesCuriesAndFullIrisAndRefusesPlainWords() {
		// An IRI equals a Sesame IRI built from the same string.
		assertEquals(SimpleValueFactory.getInstance().createIRI("http://xmlns.com/foaf/0.1/name"), new IRI("http://xmlns.com/foaf/0.1/name"));
		assertEquals(new IRI("foaf:name"), new IRI("http://xmlns.com/foaf/0.1/name").compact(CONTEXT));
		try {
			// A plain word with no colon is not an IRI; the message naming it is on the
			// exception's cause.
			new IRI("alice");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getCause().getMessage().contains("alice"));
		}
	}

	@Test
	public void compactsOnWriteAndExpandsOnRead() {
		LDObject person = LDObjectBuilder.getInstance(CONTEXT).fromString(
				"{\"@id\":\"http://xmlns.com/foaf/0.1/me\",\"http://xmlns.com/foaf/0.1/name\":{\"@value\":\"Ich\",\"@language\":\"de\"},\"foaf:age\":3}");
		assertTrue(person.containsKey("foaf:name"));
		assertEquals(new IRI("http://xmlns.com/foaf/0.1/me"), person.getId());
		Map<String, Object> properties = person.getProperties();
		assertEquals(3L, properties.get("http://xmlns.com/foaf/0.1/age"));
		// A language-tagged value keeps both @value and @language in the output.
		assertTrue(person.toString().contains("\"foaf:name\":{\"@value\":\"Ich\",\"@language\":\"de\"}"));
	}

	@Test
	public void writesQuotesCharactersAndPlainValuesAsValidJson() {
		LDObject object = new BasicLDObject();
		// The embedded quote must survive a round trip through JSON text, and the char 'D' is
		// written as the string "D".
		object.setProperty("foaf:name", "a\"b");
		object.setProperty("foaf:initial", 'D');
		assertEquals("a\"b", object.getPropertyAsString("foaf:name"));
		JSONObject json = (JSONObject) JSONValue.parse(object.toJSONString());
		assertEquals("a\"b", json.get("foaf:name"));
		assertEquals("D", json.get("foaf:initial"));
		// unescape removes the backslash in front of an escaped quote.
		assertEquals("a\"b", Utilities.unescape("a\\\"b"));
		// A bare @value with no type or language still becomes a JsonLDValue holding a literal.
		LDObject plain = BasicLDObject.fromString("{\"foaf:nick\":{\"@value\":\"x\"}}");
		assertEquals("x", ((JsonLDValue) plain.get("foaf:nick")).getLiteral().stringValue());
	}

	@Test
	public void setsIdsAndContextEntriesOnObjectsReadFromJson() {
		JsonLD read = new JsonLDImpl((JSONObject) JSONValue.parse("{\"@context\":{\"foaf\":\"http://xmlns.com/foaf/0.1/\"}}"));
		// setId compacts the id with the parsed object's own context, giving "foaf:me".
		read.setId(new IRI("http://xmlns.com/foaf/0.1/me"));
		assertEquals("foaf:me", read.get("@id").toString());
		JsonLD bare = new JsonLDImpl(new JSONObject());
		// An object with no @context can still take a context entry, which getContextMap then
		// returns.
		bare.addContextEntry("foaf", new IRI("http://xmlns.com/foaf/0.1/"));
		assertEquals(new IRI("http://xmlns.com/foaf/0.1/"), bare.getContextMap().get("foaf"));
	}

	@Test
	public void mergesObjectsBesideScalarsAndListsOfBothInputs() {
		// Merging a scalar nick with an object nick gives a list of two, and the two knows lists
		// are joined into a list of two.
		LDObject first = new BasicLDObject("foaf:nick", "x");
		first.append("foaf:knows", Lists.newArrayList("a"));
		LDObject second = new BasicLDObject("foaf:nick", new BasicLDObject("foaf:name", "y"));
		second.append("foaf:knows", Lists.newArrayList("b"));
		LDObject merged = Utilities.mergeProperties(first, second);
		assertEquals(2, ((List<?>) merged.get("foaf:nick")).size());
		assertEquals(2, ((List<?>) merged.get("foaf:knows")).size());
	}
}
