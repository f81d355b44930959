package com.selrobex.stardog.protocols;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's request context: named values such as the path matches, the query
 * parameters and the headers of an HTTP request.
 */
public final class SPECMessageContext {

	private final Map<String, Object> mValues = new HashMap<String, Object>();

	public SPECMessageContext put(String theKey, Object theValue) {
		mValues.put(theKey, theValue);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String theKey) {
		return (T) mValues.get(theKey);
	}
}
