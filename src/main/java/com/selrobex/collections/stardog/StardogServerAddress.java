/*
 * Holds the protocol, host and port of the database server. The shorter constructors fill in the
 * local defaults and the default port, and toString joins the parts into a base URL.
 */
package com.selrobex.collections.stardog;

/**
 * Where the database server listens; by default http://localhost:5820.
 */
public final class StardogServerAddress {

	public static final int DEFAULT_PORT = 5820;

	private final String mProtocol;
	private final String mHost;
	private final int mPort;

	public StardogServerAddress() {
		this("http", "localhost");
	}

	public StardogServerAddress(String theProtocol, String theHost) {
		this(theProtocol, theHost, DEFAULT_PORT);
	}

	public StardogServerAddress(String theProtocol, String theHost, int thePort) {
		mProtocol = theProtocol;
		mHost = theHost;
		mPort = thePort;
	}

	public static StardogServerAddress getDefault() {
		return new StardogServerAddress();
	}

	@Override
	public String toString() {
		// The parts are joined with "://" and ":" and nothing follows the port, so callers append
		// any path themselves.
		return mProtocol + "://" + mHost + ":" + mPort;
	}
}
