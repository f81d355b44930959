/*
 * Tests the speaker service, which stores resources owned by the user who created them in the
 * "speakertest" database. The tests cover create, read, list, replace, patch and delete, the rule
 * that private resources are hidden from other users, how failures map to status codes, and
 * loading a VoID document from a URL. The configuration is loaded once, while each test gets a new
 * service. Tests share one database, so each uses its own resource ids (ex:draft, ex:diary,
 * ex:memo) to keep them apart.
 */
package com.selrobex.annex.jaxrs;

import static com.selrobex.TestServer.body;
import static com.selrobex.annex.jaxrs.GraphServiceTest.JSON;
import static com.selrobex.annex.jaxrs.GraphServiceTest.entity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selrobex.TestServer;
import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.AnnexError.ErrorType;
import com.selrobex.annex.api.speaker.SpeakerHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ServletConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.query.QueryLanguage;
import org.openrdf.repository.RepositoryConnection;

public class SpeakerServiceTest {

	/**
	 * Users are given as prefixed names and passed as the user argument of each call.
	 */
	static final String ALICE = "ex:alice";
	static final String BOB = "ex:bob";
	static ServletConfig config;
	SpeakerService speaker;

	@BeforeClass
	public static void loadSample() throws Exception {
		config = TestServer.database("speakertest");
	}

	@Before
	public void openService() {
		// A new service per test keeps one test's service state out of the next, and initParams
		// runs before any request is made.
		speaker = new SpeakerService(config);
		speaker.initParams();
	}

	@Test
	public void createsReadsListsAndReplacesForItsCreator() {
		// The creator is never in the request body; the stored resource gains ":resourceCreator"
		// pointing at the calling user.
		assertTrue(entity(speaker.createResource("foaf:Document", ALICE, JSON, body("{\"@id\":\"ex:draft\",\"foaf:name\":\"Draft\"}"))).contains("\":resourceCreator\":{\"@id\":\"ex:alice\""));
		assertTrue(entity(speaker.getResource("foaf:Document", "ex:draft", ALICE, null)).contains("\"foaf:name\":\"Draft\""));
		// The generic lookup finds the resource by id alone, with no collection type.
		assertTrue(entity(speaker.getGenericResource("ex:draft", ALICE, null)).contains("Draft"));
		assertTrue(entity(speaker.getCollection("foaf:Document", ALICE, null, null, null, null, null)).contains("Draft"));
		// Listing by property finds the draft through its foaf:name.
		assertTrue(entity(speaker.getCollectionUsingProperty("foaf:name", ALICE, null, null, null, null, null)).contains("Draft"));
		// A body whose @id (ex:other) differs from the id in the path (ex:draft) is answered 404,
		// and nothing is replaced.
		assertEquals(404, speaker.updateResource("foaf:Document", "ex:draft", ALICE, JSON, body("{\"@id\":\"ex:other\"}")).getStatus());
		// Replacing with a new name takes effect, as the read that follows shows "Final".
		entity(speaker.updateResource("foaf:Document", "ex:draft", ALICE, JSON, body("{\"@id\":\"ex:draft\",\"foaf:name\":\"Final\"}")));
		assertTrue(entity(speaker.getResource("foaf:Document", "ex:draft", ALICE, null)).contains("Final"));
		// The namespace map is keyed by IRI, with the prefix as the value.
		assertTrue(entity(speaker.namespaces()).contains("\"http://xmlns.com/foaf/0.1/\":\"foaf\""));
	}

	@Test
	public void showsPrivateObjectsOnlyToTheirCreatorAndPublicOnesToAll() {
		// Alice's diary has no public type and so stays private, while Bob's poster is typed
		// :PublicResource and is visible to all users.
		entity(speaker.createResource("foaf:Document", ALICE, JSON, body("{\"@id\":\"ex:diary\",\"foaf:name\":\"Diary\"}")));
		entity(speaker.createResource("foaf:Document", BOB, JSON, body("{\"@id\":\"ex:poster\",\"@type\":\":PublicResource\",\"foaf:name\":\"Poster\"}")));
		// To another user a private resource answers 404, just as an id that does not exist does.
		assertEquals(404, speaker.getResource("foaf:Document", "ex:diary", BOB, null).getStatus());
		String seenByBob = entity(speaker.getCollection("foaf:Document", BOB, null, null, null, null, null));
		assertTrue(seenByBob.contains("Poster") && !seenByBob.contains("Diary"));
		assertTrue(entity(speaker.getResource("foaf:Document", "ex:poster", ALICE, null)).contains("Poster"));
		// Deleting someone else's resource and deleting a missing id both give the same 404.
		assertEquals(404, speaker.deleteResource("foaf:Document", "ex:diary", BOB).getStatus());
		assertEquals(404, speaker.deleteResource("foaf:Document", "ex:nothing", ALICE).getStatus());
		assertEquals(404, speaker.updateResource("foaf:Document", "ex:diary", BOB, JSON, body("{\"@id\":\"ex:diary\",\"foaf:name\":\"Mine\"}")).getStatus());
		assertTrue(entity(speaker.getResource("foaf:Document", "ex:diary", ALICE, null)).contains("Diary"));
		// A successful delete returns an empty JSON object.
		assertEquals("{}", entity(speaker.deleteResource("foaf:Document", "ex:diary", ALICE)));
		assertEquals(404, speaker.getResource("foaf:Document", "ex:diary", ALICE, null).getStatus());
		// The user "a" and a missing user are both refused with 400 before any listing happens.
		assertEquals(400, speaker.getCollection("foaf:Document", "a", null, null, null, null, null).getStatus());
		assertEquals(400, speaker.getCollection("foaf:Document", null, null, null, null, null, null).getStatus());
		// This request also uses the user "a" and has a body with no @id; the reply is 400.
		assertEquals(400, speaker.createResource("foaf:Document", "a", JSON, body("{\"foaf:name\":\"X\"}")).getStatus());
	}

	/**
	 * Calls the handler directly, which reports failures by throwing AnnexError rather than by
	 * returning a status. The result is null on success or the error type otherwise, and every
	 * call patches foaf:nick to "M".
	 */
	static ErrorType patchError(SpeakerHandler theHandler, String theId, String theUser, String theFormat) {
		try {
			theHandler.patchResource("foaf:Document", theId, theUser, theFormat, body("{\"foaf:nick\":\"M\"}"));
			return null;
		} catch (AnnexError e) {
			return e.getType();
		}
	}

	@Test
	public void patchesOnlyForItsCreator() throws Exception {
		entity(speaker.createResource("foaf:Document", ALICE, JSON, body("{\"@id\":\"ex:memo\",\"foaf:name\":\"Memo\"}")));
		SpeakerHandler handler = speaker.getHelper();
		assertEquals(ErrorType.NOT_FOUND, patchError(handler, "ex:memo", BOB, JSON));
		assertEquals(ErrorType.NOT_FOUND, patchError(handler, "ex:nothing", ALICE, JSON));
		// An unsupported body format such as text/plain is refused as BAD_REQUEST.
		assertEquals(ErrorType.BAD_REQUEST, patchError(handler, "ex:memo", ALICE, "text/plain"));
		assertEquals(null, patchError(handler, "ex:memo", ALICE, JSON));
		assertTrue(entity(speaker.getResource("foaf:Document", "ex:memo", ALICE, null)).contains("\"foaf:nick\":\"M\""));
	}

	@Test
	public void answersDatabaseAndReadFailuresAsServerErrors() {
		// An IRI containing ">" inside a filter or a property name makes the query fail in the
		// database, and the service answers 500 rather than 400.
		assertEquals(500, speaker.getCollection("foaf:Document", ALICE, null, null, null, null, Collections.singletonList("(foaf:knows|$eq|ex:a>b)")).getStatus());
		assertEquals(500, speaker.getCollectionUsingProperty("ex:a>b", ALICE, null, null, null, null, null).getStatus());
		// This stream throws on its first read, so reading the request body fails and the service
		// answers 500.
		InputStream broken = new InputStream() {
			public int read() throws IOException {
				throw new IOException("broken");
			}
		};
		assertEquals(500, speaker.createResource("foaf:Document", ALICE, JSON, broken).getStatus());
	}

	@Test
	public void loadsAVoidDescriptionIntoTheSpeakerDatabase() throws Exception {
		// Port 0 lets the system choose a free port, which is read back later through
		// getAddress().getPort().
		HttpServer documents = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Serves one Turtle statement describing a void:Dataset.
		documents.createContext("/void.ttl", exchange -> {
			byte[] turtle = "<http://example.org/dataset> a <http://rdfs.org/ns/void#Dataset> .".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, turtle.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(turtle);
			}
		});
		documents.start();
		try {
			assertEquals(200, speaker.loadVoID("http://localhost:" + documents.getAddress().getPort() + "/void.ttl").getStatus());
		} finally {
			documents.stop(0);
		}
		// The loaded data is checked in the "speaker" database, not in "speakertest".
		try (RepositoryConnection conn = TestServer.kernel().database("speaker").getConnection()) {
			assertTrue(conn.prepareBooleanQuery(QueryLanguage.SPARQL,
					"ASK { <http://example.org/dataset> a <http://rdfs.org/ns/void#Dataset> }").evaluate());
		}
		// Nothing is expected to listen on port 1, and the test only requires that the status is
		// not 200.
		assertFalse(speaker.loadVoID("http://localhost:1/none.ttl").getStatus() == 200);
	}
}
