package com.selrobex.stardog.api;

import com.selrobex.common.base.Options;
import com.selrobex.stardog.reasoning.api.ReasoningType;

/**
 * Stand-in for the database client's connection settings: the database's address
 * (protocol://host:port/database), the reasoning level and the credentials.
 */
public final class ConnectionConfiguration {

	private final String mUrl;
	private Options mOptions = Options.create();
	private ReasoningType mReasoning = ReasoningType.NONE;
	private String mUser;
	private String mPassword;

	private ConnectionConfiguration(String theUrl) {
		mUrl = theUrl;
	}

	public static ConnectionConfiguration from(String theUrl) {
		return new ConnectionConfiguration(theUrl);
	}

	/**
	 * These options are stored but nothing in this class reads them, unlike the client's
	 * configuration, which applies them when it connects.
	 */
	public ConnectionConfiguration with(Options theOptions) {
		mOptions.putAll(theOptions);
		return this;
	}

	public ConnectionConfiguration reasoning(ReasoningType theReasoning) {
		mReasoning = theReasoning == null ? ReasoningType.NONE : theReasoning;
		return this;
	}

	public ConnectionConfiguration credentials(String theUser, String thePassword) {
		mUser = theUser;
		mPassword = thePassword;
		return this;
	}

	public String getUrl() {
		return mUrl;
	}

	public ReasoningType getReasoning() {
		return mReasoning;
	}

	public String getUser() {
		return mUser;
	}

	public String getPassword() {
		return mPassword;
	}
}
