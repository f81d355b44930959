package com.selrobex.annex.repository;

import org.openrdf.repository.sparql.SPARQLRepository;

/**
 * RepositoryHandler over a SPARQL endpoint given by its URL.
 */
public class SparqlRepositoryHandler extends BaseRepositoryHandler {

    public SparqlRepositoryHandler(String theEndpointUrl) {
        super(new SPARQLRepository(theEndpointUrl));
    }
}
