/*
 * Points a Sesame SPARQL repository at {url}/query and {url}/update with the reasoning level's
 * name as an extra header, while connections read namespaces from {url}/namespaces, a JSON object
 * of prefix to name, fetched without that header or credentials.
 */
package com.selrobex.stardog.sesame;

import com.selrobex.stardog.api.ConnectionConfiguration;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import info.aduna.iteration.CloseableIteratorIteration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.impl.SimpleNamespace;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.sparql.SPARQLConnection;
import org.openrdf.repository.sparql.SPARQLRepository;

/**
 * Stand-in for the database client's Sesame repository: it talks to the stand-in server over
 * HTTP, with the SPARQL protocol on {database}/query and {database}/update, the reasoning level
 * in the SD-Reasoning header, and the namespaces from {database}/namespaces.
 */
public class StardogRepository extends SPARQLRepository {

	public static final String REASONING_HEADER = "SD-Reasoning";

	private final String mUrl;

	public StardogRepository(ConnectionConfiguration theConfig) {
		super(theConfig.getUrl() + "/query", theConfig.getUrl() + "/update");
		mUrl = theConfig.getUrl();
		setAdditionalHttpHeaders(Collections.singletonMap(REASONING_HEADER, theConfig.getReasoning().name()));
		if (theConfig.getUser() != null) {
			setUsernameAndPassword(theConfig.getUser(), theConfig.getPassword());
		}
	}

	@Override
	public RepositoryConnection getConnection() throws RepositoryException {
		return new SPARQLConnection(this, createHTTPClient()) {
			@Override
			public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
				List<Namespace> aNamespaces = new ArrayList<Namespace>();
				try (InputStreamReader aReader = new InputStreamReader(new URL(mUrl + "/namespaces").openStream(), StandardCharsets.UTF_8)) {
					for (Map.Entry<String, JsonElement> aEntry : JsonParser.parseReader(aReader).getAsJsonObject().entrySet()) {
						aNamespaces.add(new SimpleNamespace(aEntry.getKey(), aEntry.getValue().getAsString()));
					}
				} catch (IOException e) {
					throw new RepositoryException(e);
				}
				return new RepositoryResult<Namespace>(new CloseableIteratorIteration<Namespace, RepositoryException>(aNamespaces.iterator()));
			}
		};
	}
}
