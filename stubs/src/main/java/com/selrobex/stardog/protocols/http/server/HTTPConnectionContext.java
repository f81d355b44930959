package com.selrobex.stardog.protocols.http.server;

/**
 * Stand-in for the host's names of HTTP request values in a message context.
 */
public final class HTTPConnectionContext {

	/** Map of path variable to matched value, the knowledge base under "kb". */
	public static final String MATCHES = "http.matches";
	/** Map of query parameter to its values. */
	public static final String PARAMETERS = "http.parameters";
	/** The request's Netty HttpHeaders. */
	public static final String HEADERS = "http.headers";

	private HTTPConnectionContext() {
	}
}
