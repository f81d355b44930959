package com.selrobex.collections;

import com.selrobex.jsonld.JsonLD;

import java.util.Map;

public interface LDObject extends JsonLD {
	/**
	 * Implementations which can be handled by the object builders
	 */
	static enum LinkedObjectImplementation {
		/**
		 * JSONLD is the only implementation listed, so object builders handle just this one kind.
		 */
		JSONLD
	}

	Map<String, Object> getProperties();

	/**
	 * When this returns true, the object has an id to read.
	 */
	boolean hasId();

	LDObject withoutContext();

	/**
	 * Returns an LDObject, so calls can be chained.
	 */
	LDObject append(String theProperty, Object theObject);
}
