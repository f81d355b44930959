/*
 * Drives the plugin's message services without HTTP, using the "plugin" database. A Guice injector
 * binds the test kernel so services can be obtained by injection. send builds a message context
 * carrying path matches, query parameters and a JSON content type, passes the message to the
 * service, and reads the single reply from an embedded Netty channel.
 */
package com.selrobex.stardog.protocols.http.annex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrobex.TestServer;
import com.selrobex.annex.api.AnnexError.ErrorType;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.stardog.Kernel;
import com.selrobex.stardog.protocols.SPECMessageContext;
import com.selrobex.stardog.protocols.http.server.HTTPConnectionContext;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnnexServiceFunctionsTest {

	static Injector injector;

	@BeforeClass
	public static void loadSample() throws Exception {
		TestServer.database("plugin");
		Kernel kernel = TestServer.kernel();
		// Only Kernel is bound; Guice builds the services themselves on request.
		injector = Guice.createInjector(binder -> binder.bind(Kernel.class).toInstance(kernel));
	}

	/**
	 * The numeric type selects the operation, and canHandle is asserted before the message is
	 * passed on. Id 7 must come back on the reply, which ties the reply to the request; if nothing
	 * was written, readOutbound gives null and getId throws.
	 */
	static Message<?, ?> send(AbstractAnnexServiceFunction<?> theService, int theType, Map<String, String> theMatches,
			Map<String, List<String>> theParameters, String theBody) {
		SPECMessageContext context = new SPECMessageContext()
				.put(HTTPConnectionContext.MATCHES, theMatches)
				.put(HTTPConnectionContext.PARAMETERS, theParameters)
				.put(HTTPConnectionContext.HEADERS, new DefaultHttpHeaders().add("Content-Type", "application/json"));
		MessageType type = new MessageType(theType, "Request");
		EmbeddedChannel channel = new EmbeddedChannel();
		assertTrue(theService.canHandle(type));
		theService.handleMessage(Message.create(7, type, type, context, theBody), channel);
		Message<?, ?> reply = channel.readOutbound();
		assertEquals(7, reply.getId());
		return reply;
	}

	@Test
	public void graphMessagesReplyWithTheHandlersJsonOrTheError() {
		GraphService graph = injector.getInstance(GraphService.class);
		Map<String, List<String>> none = Collections.emptyMap();
		// The reply's message type names the operation, CreateResource here.
		Message<?, ?> created = send(graph, 2007, ImmutableMap.of("kb", "plugin", "collection", "foaf:Person"), none,
				"{\"@id\":\"ex:dave\",\"foaf:name\":\"Dave\"}");
		assertEquals(GraphServicePacketTypes.CreateResource, created.getMessageType());
		// The id is given URL-encoded, so "ex%3Adave" must decode to ex:dave to be found.
		Message<?, ?> found = send(graph, 2006, ImmutableMap.of("kb", "plugin", "collection", "foaf:Person", "id", "ex%3Adave"), none, null);
		assertEquals(GraphServicePacketTypes.GetResource, found.getMessageType());
		assertTrue(found.getObject().toString().contains("\"foaf:name\":\"Dave\""));
		// Query parameters arrive as string lists: fields "[foaf:name]" and limit "5".
		Message<?, ?> listed = send(graph, 2004, ImmutableMap.of("kb", "plugin", "collection", "foaf:Person"),
				ImmutableMap.of("fields", Collections.singletonList("[foaf:name]"), "limit", Collections.singletonList("5")), null);
		assertTrue(listed.getObject().toString().contains("Alice Smith"));
		// A missing resource replies with the error message type mapped from NOT_FOUND instead of
		// a result.
		Message<?, ?> missing = send(graph, 2006, ImmutableMap.of("kb", "plugin", "collection", "foaf:Person", "id", "ex:nobody"), none, null);
		assertEquals(AnnexErrorTypes.valueOf(ErrorType.NOT_FOUND), missing.getMessageType());
		// A body @id that differs from the path id is also answered with NOT_FOUND.
		Message<?, ?> mismatch = send(graph, 2008, ImmutableMap.of("kb", "plugin", "collection", "foaf:Person", "id", "ex:dave"), none, "{\"@id\":\"ex:other\"}");
		assertEquals(AnnexErrorTypes.valueOf(ErrorType.NOT_FOUND), mismatch.getMessageType());
	}

	@Test
	public void searchMessagesReplyWithTheResults() {
		SearchService search = injector.getInstance(SearchService.class);
		// Searches for "bob" with searchable=true; the reply type is IndividualSearch and the
		// results include Bob's IRI.
		Message<?, ?> reply = send(search, 2203, ImmutableMap.of("kb", "plugin", "term", "bob"),
				ImmutableMap.of("searchable", Collections.singletonList("true")), null);
		assertEquals(SearchServicePacketTypes.IndividualSearch, reply.getMessageType());
		assertTrue(reply.getObject().toString().contains("http://example.org/bob"));
	}
}
