/*
 * Exercises the SPARQL endpoint service and the metadata service against the "sparqltest"
 * database, which is prepared once before any test runs. Each test builds a query URL with url(),
 * calls a service method directly with no HTTP server in between, and reads the reply body through
 * text(). The metadata service is one static instance that loadSample configures and initialises,
 * so its test relies on that setup having run. Endpoint services are created fresh for every call
 * and keep nothing between calls.
 */
package com.selrobex.annex.jaxrs;

import static com.selrobex.TestServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrobex.TestServer;
import com.selrobex.annex.api.SparqlEndpointHandler;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.BeforeClass;
import org.junit.Test;

public class SparqlAndMetadataServiceTest {

	/**
	 * The query text travels inside this URL as its "query" parameter, so the services get both
	 * the endpoint and the query from one string.
	 */
	static final String ENDPOINT = "http://localhost:5820/sparqltest/query";
	static final String SELECT = "SELECT ?s ?n WHERE { ?s foaf:name ?n } ORDER BY ?n";
	static final String CONSTRUCT = "CONSTRUCT { ?s foaf:name ?n } WHERE { ?s foaf:name ?n }";
	static MetadataService metadata = new MetadataService();

	@BeforeClass
	public static void loadSample() throws Exception {
		metadata.mConfig = TestServer.database("sparqltest");
		metadata.init();
	}

	/**
	 * Encoding keeps spaces, braces and "?" inside a single parameter value; for example "?s"
	 * becomes "%3Fs".
	 */
	static String url(String theQuery) throws Exception {
		return ENDPOINT + "?query=" + URLEncoder.encode(theQuery, "UTF-8");
	}

	/**
	 * Reads an entity in any of three shapes: byte arrays are decoded as UTF-8, a StreamingOutput
	 * is first written into a memory buffer and then decoded, and any other object falls back to
	 * toString. A null entity fails on the last line with a NullPointerException.
	 */
	static String text(Response theResponse) throws Exception {
		Object aEntity = theResponse.getEntity();
		if (aEntity instanceof byte[]) {
			return new String((byte[]) aEntity, StandardCharsets.UTF_8);
		}
		if (aEntity instanceof StreamingOutput) {
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			((StreamingOutput) aEntity).write(aOut);
			return aOut.toString("UTF-8");
		}
		return aEntity.toString();
	}

	@Test
	public void passesQueriesOnAsSparqlJson() throws Exception {
		// With false as the third argument and no format name, the reply is SPARQL JSON, as the
		// spaced "value" key shows.
		Response response = new SparqlEndpointService().query(url(SELECT), null, false, null);
		assertEquals(200, response.getStatus());
		assertTrue(text(response).contains("\"value\" : \"Alice Smith\""));
	}

	@Test
	public void convertsDownloadsToTheAskedFormat() throws Exception {
		// With true and a format name, the reply names an attachment file whose extension follows
		// the format. CSV headers use bare variable names and end rows with CRLF, and ORDER BY ?n
		// puts Alice's row first.
		Response csv = new SparqlEndpointService().query(url(SELECT), null, true, "sparql-csv");
		assertEquals("attachment; filename=\"results.csv\"", csv.getHeaderString("Content-Disposition"));
		assertTrue(text(csv).startsWith("s,n\r\nhttp://example.org/alice,Alice Smith\r\n"));
		// TSV headers keep the "?" in front of each variable name, unlike CSV.
		Response tsv = new SparqlEndpointService().query(url(SELECT), null, true, "sparql-tsv");
		assertEquals("attachment; filename=\"results.tsv\"", tsv.getHeaderString("Content-Disposition"));
		assertTrue(text(tsv).startsWith("?s\t?n"));
		assertTrue(text(new SparqlEndpointService().query(url(SELECT), null, true, "sparql-xml")).contains("<literal>Bob Jones</literal>"));
		// CONSTRUCT yields a graph rather than a table, so graph formats such as Turtle and
		// JSON-LD apply here.
		Response turtle = new SparqlEndpointService().query(url(CONSTRUCT), null, true, "ttl");
		assertEquals("attachment; filename=\"results.ttl\"", turtle.getHeaderString("Content-Disposition"));
		assertTrue(text(turtle).contains("@prefix foaf: <http://xmlns.com/foaf/0.1/>") && text(turtle).contains("\"Bob Jones\""));
		assertTrue(text(new SparqlEndpointService().query(url(CONSTRUCT), null, true, "json-ld")).contains("\"@value\" : \"Carol White\""));
	}

	@Test
	public void refusesFormatsTheResultsCannotTake() throws Exception {
		// Table results cannot be written as Turtle, so the reply is 406 and its body lists the
		// formats that do fit, such as sparql-csv; graph results turn away sparql-csv and list
		// rdf-xml in the same way.
		Response tuples = new SparqlEndpointService().query(url(SELECT), null, true, "ttl");
		assertEquals(406, tuples.getStatus());
		assertTrue(text(tuples).contains("sparql-csv"));
		Response graph = new SparqlEndpointService().query(url(CONSTRUCT), null, true, "sparql-csv");
		assertEquals(406, graph.getStatus());
		assertTrue(text(graph).contains("rdf-xml"));
		// A stand-alone handler, built without the service, gives 200 when the format matches the
		// result kind.
		SparqlEndpointHandler handler = SparqlEndpointHandler.newStandAloneHandler();
		assertEquals(200, handler.buildSparqlResponse(url(CONSTRUCT), null, true, "ttl").getStatus());
		assertEquals(200, handler.buildSparqlResponse(url(SELECT), null, true, "sparql-csv").getStatus());
	}

	@Test
	public void buildsClassAndPropertyStatistics() throws Exception {
		// Statistics replies are compact JSON: the sample data holds two foaf:Person instances and
		// three foaf:name statements.
		String classes = text(new SparqlEndpointService().classStatistics(ENDPOINT));
		assertTrue(classes.contains("\"type\":\"http://xmlns.com/foaf/0.1/Person\",\"count\":2"));
		String properties = text(new SparqlEndpointService().propertyStatistics(ENDPOINT));
		assertTrue(properties.contains("\"type\":\"http://xmlns.com/foaf/0.1/name\",\"count\":3"));
	}

	@Test
	public void answersTheOptionsTheDatabaseHolds() throws Exception {
		// The request lists option names with null values, and the reply fills them in the same
		// order. Names the database holds get their values, namespaces come back as "prefix=iri"
		// strings, and search.enabled stays null.
		String options = text(metadata.metadata(body("{\"database.name\":null,\"database.namespaces\":null,\"search.enabled\":null}")));
		assertTrue(options.startsWith("{\"database.name\":\"sparqltest\",\"database.namespaces\":["));
		assertTrue(options.contains("\"foaf=http://xmlns.com/foaf/0.1/\"") && options.endsWith(",\"search.enabled\":null}"));
		// A JSON array instead of an object is refused with 400.
		assertEquals(400, metadata.metadata(body("[]")).getStatus());
	}
}
