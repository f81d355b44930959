/*
 * A string literal with an optional language tag, which converts to a Sesame literal and to
 * JSON-LD text. In both conversions hasLanguage decides whether the tag is used, and a null tag
 * and an empty tag are treated alike.
 */
package com.selrobex.jsonld.types;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.openrdf.model.Literal;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * A string with an optional language tag: {"@value": "...", "@language": "en"}, or a plain JSON
 * string when it has no tag.
 */
public class LanguageTaggedString implements JsonLDValue {

	private final String mValue;
	private final String mLanguage;

	public LanguageTaggedString(String theValue, String theLanguage) {
		mValue = theValue;
		mLanguage = theLanguage;
	}

	/**
	 * For example, ("hi", "") serializes as the bare JSON string "hi" and becomes a plain literal.
	 */
	private boolean hasLanguage() {
		return mLanguage != null && mLanguage.length() > 0;
	}

	@Override
	public Literal getLiteral() {
		return hasLanguage() ? SimpleValueFactory.getInstance().createLiteral(mValue, mLanguage)
				: SimpleValueFactory.getInstance().createLiteral(mValue);
	}

	@Override
	public String toJSONString() {
		if (!hasLanguage()) {
			return "\"" + JSONValue.escape(mValue) + "\"";
		}
		JSONObject aJson = new JSONObject();
		// For ("Hallo", "de") the output is an object with @value Hallo and @language de.
		// JSONObject is a map, so the order of the keys is not fixed.
		aJson.put("@value", mValue);
		aJson.put("@language", mLanguage);
		return aJson.toJSONString();
	}

	@Override
	public String toString() {
		// Gives only the text and leaves out the tag.
		return mValue;
	}
}
