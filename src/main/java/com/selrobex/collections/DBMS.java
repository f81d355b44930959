package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.common.base.Options;
import com.selrobex.stardog.reasoning.api.ReasoningType;

/**
 * A database management system which contains multiple logical databases.
 *
 */
public interface DBMS {
	/**
	 * Opens the named logical database. The overload below also applies the given options.
	 */
	DB getDB(String theDBName) throws CollectionsException;

	DB getDB(final String theDBName, Options theOptions) throws CollectionsException;

	/**
	 * Return the db for the identified connection
	 * @param theId the connection
	 * @return the db
	 */
	DB getDB(DBConnection theId);

	/**
	 * Creates and returns a database of the specified name configured with the specified reasoning.
	 *
	 * @param theDBName					The name of the database to create
	 * @param theReasoningType			The reasoning type to apply to the database.
	 *
	 * @return							The reasoning db.
	 *
	 * @throws CollectionsException
	 */
	public DB getReasoningDB(String theDBName, ReasoningType theReasoningType) throws CollectionsException;

	/**
	 * Creates and returns a database of the specified name configured with the specified reasoning and options.
	 *
	 * @param theDBName					The name of the database to create
	 * @param theOptions 				The options.
	 * @param theReasoningType			The reasoning type to apply to the database.
	 * @return							The reasoning db.
	 * @throws CollectionsException
	 */
	public DB getReasoningDB(String theDBName, Options theOptions, ReasoningType theReasoningType)
	throws CollectionsException;

	/**
	 * Return the collection for the provided name
	 * @return the collection
	 */
	DBCollection getCollection(String theName);

	/**
	 * The name is matched against database names, as in getDB.
	 */
	void dropDatabase(String theName) throws CollectionsException;

	/**
	 * Shutdown the dbms.
	 */
	void close();
}
