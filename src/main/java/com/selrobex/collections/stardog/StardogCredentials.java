/*
 * Holds an immutable user name and password pair for logging in to the database server, with
 * getDefault giving a fixed default pair.
 */
package com.selrobex.collections.stardog;

/**
 * User name and password for the database server.
 */
public final class StardogCredentials {

	private final String mUsername;
	private final String mPassword;

	public StardogCredentials(String theUsername, String thePassword) {
		mUsername = theUsername;
		mPassword = thePassword;
	}

	/**
	 * Each call builds a new object holding the same pair.
	 */
	public static StardogCredentials getDefault() {
		return new StardogCredentials("admin", "admin");
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}
}
