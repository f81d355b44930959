package com.selrobex.common.openrdf.util;

import org.openrdf.model.IRI;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Stand-in for the database maker's OWL 2 vocabulary constants.
 */
public final class OWL2 {

	public static final String NAMESPACE = "http://www.w3.org/2002/07/owl#";

	/**
	 * Only these seven OWL terms are defined here, while the library's vocabulary class holds many
	 * more.
	 */
	public static final IRI THING = iri("Thing");
	public static final IRI NOTHING = iri("Nothing");
	public static final IRI CLASS = iri("Class");
	public static final IRI OBJECTPROPERTY = iri("ObjectProperty");
	public static final IRI DATATYPEPROPERTY = iri("DatatypeProperty");
	public static final IRI TOP_OBJECT_PROPERTY = iri("topObjectProperty");
	public static final IRI TOP_DATA_PROPERTY = iri("topDataProperty");

	private OWL2() {
	}

	private static IRI iri(String theLocalName) {
		return SimpleValueFactory.getInstance().createIRI(NAMESPACE, theLocalName);
	}
}
