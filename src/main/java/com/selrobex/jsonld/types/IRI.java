package com.selrobex.jsonld.types;

import com.selrobex.jsonld.JsonLDImpl;

import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONValue;
import org.openrdf.model.util.URIUtil;

/**
 * An IRI as written in a JSON-LD object: a full IRI, a CURIE such as foaf:name or :name, or a
 * blank node label such as _:b1. It is a Sesame IRI, so it can be used as a resource and a value.
 */
public class IRI implements org.openrdf.model.IRI, JSONAware {

	private static final long serialVersionUID = 1L;

	private final String mIRI;

	/**
	 * @throws IllegalArgumentException when the string has no ':'; its cause tells why
	 */
	public IRI(String theIRI) {
		if (theIRI == null || theIRI.indexOf(':') < 0) {
			throw new IllegalArgumentException("Invalid IRI: " + theIRI,
					new java.net.URISyntaxException(String.valueOf(theIRI), "no scheme or prefix"));
		}
		mIRI = theIRI;
	}

	/**
	 * Returns this IRI written with the prefixes of the given context.
	 */
	public IRI compact(Map<String, IRI> theContext) {
		return theContext == null ? this : JsonLDImpl.compactURI(this, theContext);
	}

	@Override
	public String stringValue() {
		return mIRI;
	}

	@Override
	public String getNamespace() {
		return mIRI.substring(0, URIUtil.getLocalNameIndex(mIRI));
	}

	@Override
	public String getLocalName() {
		return mIRI.substring(URIUtil.getLocalNameIndex(mIRI));
	}

	@Override
	public String toJSONString() {
		return "\"" + JSONValue.escape(mIRI) + "\"";
	}

	@Override
	public String toString() {
		return mIRI;
	}

	@Override
	public boolean equals(Object theOther) {
		return theOther instanceof org.openrdf.model.IRI && mIRI.equals(theOther.toString());
	}

	@Override
	public int hashCode() {
		return mIRI.hashCode();
	}
}
