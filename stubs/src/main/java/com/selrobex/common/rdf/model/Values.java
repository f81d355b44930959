package com.selrobex.common.rdf.model;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.impl.SimpleNamespace;
import org.openrdf.model.impl.SimpleValueFactory;

/**
 * Stand-in for the database maker's value helpers.
 */
public final class Values {

	private Values() {
	}

	public static Statement statement(Resource theSubject, IRI thePredicate, Value theObject) {
		return SimpleValueFactory.getInstance().createStatement(theSubject, thePredicate, theObject);
	}

	/**
	 * A statement in the given graph; a null graph is the default graph.
	 */
	public static Statement statement(Resource theSubject, IRI thePredicate, Value theObject, Resource theContext) {
		return SimpleValueFactory.getInstance().createStatement(theSubject, thePredicate, theObject, theContext);
	}

	public static Namespace namespace(String thePrefix, String theName) {
		return new SimpleNamespace(thePrefix, theName);
	}
}
