package com.selrobex.collections.stardog;

import com.selrobex.collections.DB;
import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBMS;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.common.base.Options;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Main access point to Stardog presenting the com.selrobex.collections API</p>
 *
 */
public final class Stardog implements DBMS {

	/** Class Logger */
	static Logger mLog = LoggerFactory.getLogger(Stardog.class);

	/**
	 * Each entry is closed by close(); a failure on one does not stop the others from being
	 * closed.
	 */
	Collection<DBConnection> mOpenConnections = Lists.newArrayList();

	/** Access info for the server */
	StardogServerAddress  mServerInfo;

	/** Credentials to authenticate access to the server */
	StardogCredentials  mCredentials;

	/**
	 * <p>Constructor using the default server info</p>
	 *
	 * @see StardogServerAddress
	 */
	public Stardog() {
		// Uses the default address together with the default credentials.
		this(new StardogServerAddress(), StardogCredentials.getDefault());
	}

	/**
	 * <p>Constructor using the supplied address information for the server</p>
	 *
	 * @param theProtocol The protocol type
	 * @param theHost The host address
	 * @param thePort The port number
	 */
	public Stardog(String theProtocol, String theHost, int thePort) {
		this(new StardogServerAddress(theProtocol, theHost, thePort), StardogCredentials.getDefault());
	}

	/**
	 * <p>Constructor using the supplied address information for the server</p>
	 *
	 * @param theAddress The supplied address information
	 */
	public Stardog(StardogServerAddress theAddress) {
		this(theAddress, StardogCredentials.getDefault());
	}

	/**
	 * <p>Constructor using the supplied address information and credentials for the server</p>
	 *
	 * @param theProtocol The protocol type
	 * @param theHost The host address
	 * @param thePort The port number
	 * @param theUser The user for authentication
	 * @param thePwd The password for authentication
	 *
	 * @see StardogServerAddress
	 */
	public Stardog(String theProtocol, String theHost, int thePort, String theUser, String thePwd) {
		this(new StardogServerAddress(theProtocol, theHost, thePort), new StardogCredentials(theUser, thePwd));
	}

	/**
	 * <p>Constructor using the provided server address and credentials</p>
	 *
	 * @param theAddress The supplied address information
	 * @param theCredentials The supplied credentials used for authentication
	 */
	public Stardog(StardogServerAddress theAddress, StardogCredentials theCredentials) {
		mServerInfo = theAddress;
		mCredentials = theCredentials;
	}

	@Override
	public DB getDB(String theName) throws CollectionsException {
		// Each call opens a new DB against the stored address and credentials; nothing is cached
		// between calls.
		return StardogDB.getDB(theName).inServer(mServerInfo).withCredentials(mCredentials).open();
	}

	@Override
	public DB getDB(String theName, Options theOptions) throws CollectionsException {
		return StardogDB.getDB(theName).inServer(mServerInfo).withCredentials(mCredentials).withOptions(theOptions).open();
	}

	@Override
	public DB getDB(DBConnection theConnection) {
		// Wraps the given connection; the stored address and credentials play no part here.
		return StardogDB.getDB(theConnection);
	}

	@Override
	public DB getReasoningDB(String theName, ReasoningType theResoningType) throws CollectionsException {
		return StardogDB.getDB(theName).inServer(mServerInfo).withCredentials(mCredentials).withReasoning(theResoningType).open();
	}

	@Override
	public DB getReasoningDB(String theName, Options theOptions,
			ReasoningType theResoningType) throws CollectionsException {
		return StardogDB.getDB(theName).inServer(mServerInfo).withCredentials(mCredentials).withOptions(theOptions).withReasoning(theResoningType).open();
	}

	@Override
	public DBCollection getCollection(String theStrPath) {
		// split path into DB and Collection strings
		int idx = theStrPath.indexOf('.');
		// Splits at the first dot, so "a.b.c" gives DB "a" and collection "b.c". A path with no
		// dot or a leading dot returns null.
		if (idx > 0) {
			String dbName = theStrPath.substring(0, idx);
			String colName = theStrPath.substring(idx + 1);
			try {
				return getDB(dbName).getCollection(colName);
			} catch (Exception e) {
				// Failures are logged and end in a null return instead of an exception.
				mLog.error("Got an Exception trying to get a Collection via a String Path", e);
			}
		}
		return null;
	}

	@Override
	public void dropDatabase(String dbName) throws CollectionsException {
		// The DB is opened before it is dropped, so a failure to open is thrown from here.
		getDB(dbName).drop();
	}

	@Override
	public void close() {
		// Best effort: a failing connection is skipped so the rest still get closed.
		for (DBConnection aConn : mOpenConnections ) {
			try {
				aConn.close();
			} catch (CollectionsException theCE) {
				// best effort
			}
		}
	}

}
