package com.selrobex.jsonld.types;

import org.json.simple.JSONAware;
import org.openrdf.model.Literal;

/**
 * A JSON-LD value object ({"@value": ...}) that stands for an RDF literal.
 */
public interface JsonLDValue extends JSONAware {

	Literal getLiteral();
}
