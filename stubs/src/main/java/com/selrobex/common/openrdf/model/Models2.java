package com.selrobex.common.openrdf.model;

import java.util.Arrays;

import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.impl.LinkedHashModel;

/**
 * Stand-in for the database maker's model helpers.
 */
public final class Models2 {

	private Models2() {
	}

	public static Model newModel(Statement... theStatements) {
		return new LinkedHashModel(Arrays.asList(theStatements));
	}
}
