package com.selrobex.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the database maker's prefix mapping: prefixes to namespaces, and qnames such as
 * foaf:name expanded to full IRIs.
 */
public class PrefixMapping {

	/**
	 * The prefixes every database knows.
	 */
	public static final PrefixMapping GLOBAL = new PrefixMapping()
			.addMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#")
			.addMapping("rdfs", "http://www.w3.org/2000/01/rdf-schema#")
			.addMapping("owl", "http://www.w3.org/2002/07/owl#")
			.addMapping("xsd", "http://www.w3.org/2001/XMLSchema#");

	private final Map<String, String> mNamespaces = new LinkedHashMap<String, String>();

	public PrefixMapping addMapping(String thePrefix, String theNamespace) {
		mNamespaces.put(thePrefix, theNamespace);
		return this;
	}

	public Set<String> getPrefixes() {
		return mNamespaces.keySet();
	}

	public String getNamespace(String thePrefix) {
		return mNamespaces.get(thePrefix);
	}

	/**
	 * Expands a qname whose prefix is known; anything else comes back unchanged.
	 */
	public String uri(String theQName) {
		int aColon = theQName.indexOf(':');
		if (aColon >= 0 && mNamespaces.containsKey(theQName.substring(0, aColon))) {
			return mNamespaces.get(theQName.substring(0, aColon)) + theQName.substring(aColon + 1);
		}
		return theQName;
	}
}
