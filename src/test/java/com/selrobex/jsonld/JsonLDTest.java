package com.selrobex.jsonld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selrobex.collections.LDObject;
import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.collections.impl.LDObjectBuilder;
import com.selrobex.jsonld.types.IRI;

import java.util.Map;

import org.junit.Test;
import org.openrdf.model.impl.SimpleValueFactory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

public class JsonLDTest {

	static final Map<String, IRI> CONTEXT = Maps.newHashMap(ImmutableMap.of("foaf", new IRI("http://xmlns.com/foaf/0.1/")));

	@Test
	public void iriTakesCuriesAndFullIrisAndRefusesPlainWords() {
		assertEquals(SimpleValueFactory.getInstance().createIRI("http://xmlns.com/foaf/0.1/name"), new IRI("http://xmlns.com/foaf/0.1/name"));
		assertEquals(new IRI("foaf:name"), new IRI("http://xmlns.com/foaf/0.1/name").compact(CONTEXT));
		try {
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
		assertTrue(person.toString().contains("\"foaf:name\":{\"@value\":\"Ich\",\"@language\":\"de\"}"));
	}
}
