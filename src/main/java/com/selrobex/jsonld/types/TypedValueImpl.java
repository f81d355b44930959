/*
 * Pairs a lexical value with a datatype IRI, and converts the pair to a Sesame typed literal or to
 * a JSON-LD value object.
 */
package com.selrobex.jsonld.types;

import org.json.simple.JSONObject;
import org.openrdf.model.Literal;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * A value with a datatype: {"@value": "...", "@type": "..."}.
 */
public class TypedValueImpl implements JsonLDValue {

	private final String mValue;
	private final IRI mType;

	public TypedValueImpl(String theValue, IRI theType) {
		mValue = theValue;
		mType = theType;
	}

	@Override
	public Literal getLiteral() {
		// The IRI class is itself a Sesame IRI, so the type is passed straight in as the literal's
		// datatype.
		return SimpleValueFactory.getInstance().createLiteral(mValue, mType);
	}

	@Override
	public String toJSONString() {
		JSONObject aJson = new JSONObject();
		aJson.put("@value", mValue);
		// The type is written as the string it was built from, which may be a CURIE.
		aJson.put("@type", mType.stringValue());
		return aJson.toJSONString();
	}

	@Override
	public String toString() {
		return mValue;
	}
}
