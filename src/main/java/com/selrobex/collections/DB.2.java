package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.LDObjectBuilder;
import com.selrobex.jsonld.types.URI;

import java.util.Map;
import java.util.Set;

/**
 * Every identifier below is built by appending to COLLECTIONS_NAMESPACE. Renaming it changes every
 * graph, property and type identifier this code produces.
 */
public interface DB {
	static final String COLLECTIONS_NAMESPACE = "tag:stardog:collections:";
	/**
	 * For example, DEFAULT_NAMESPACE is "tag:stardog:collections:ns:" and GRAPH_NAMESPACE is
	 * "tag:stardog:collections:graph:".
	 */
	static final String DEFAULT_NAMESPACE = COLLECTIONS_NAMESPACE + "ns:";
	static final String GRAPH_NAMESPACE = COLLECTIONS_NAMESPACE + "graph:";
	static final String COLLECTIONS_PREFIX = "col";

	/**
	 * META_GRAPH is "tag:stardog:collections:metadata". It has no trailing colon, unlike the
	 * namespace constants above.
	 */
	static final String META_GRAPH = COLLECTIONS_NAMESPACE + "metadata";
	/**
	 * Properties and the type sit directly under the base. For example, BELONGS_TO_PROP is
	 * "tag:stardog:collections:belongsTo" and COLLECTION_TYPE is
	 * "tag:stardog:collections:Collection".
	 */
	static final String M_HAS_GRAPH_PROP = COLLECTIONS_NAMESPACE + "hasGraph";
	static final String BELONGS_TO_PROP = COLLECTIONS_NAMESPACE + "belongsTo";
	static final String HAS_ID = COLLECTIONS_NAMESPACE + "hasId";
	static final String COLLECTION_TYPE = COLLECTIONS_NAMESPACE + "Collection";
	/**
	 *
	 * @return the names of the collections in this DB
	 * @throws CollectionsException
	 */
	Set<String> getCollectionNames() throws CollectionsException;

	/**
	 * Retrieve the default collection in this database - the database itself
	 *
	 * @return the default collection
	 * @throws CollectionsException
	 */
	DBCollection getCollection() throws CollectionsException;

	/**
	 * Retrieve a collection by name
	 *
	 * @param theName the name of the collection to return
	 * @return the named collection
	 * @throws CollectionsException
	 */
	DBCollection getCollection(String theName) throws CollectionsException;

	/**
	 * Return the collection for the provided graph
	 *
	 * @param theUri the graph
	 * @return the collection for the provided graph
	 */
	DBCollection getCollection(URI theUri);

	/**
	 * Returns the collection of objects contained in a graph.
	 *
	 * @param theGraph	The graph the objects are stored in.
	 *
	 * @return			The collection of objects which are contained in the named graph.
	 */
	DBCollection getGraphCollection(URI theGraph) throws CollectionsException;

	/**
	 * Return the collection for the provided dynamic collection
	 *
	 * @param theOptions the collection options which contain the dynamic collection info
	 * @return the collection
	 */
	DynamicCollection getDynamicCollection(final LDObject theOptions);

	/**
	 * Create a collection
	 *
	 * @param theCollectionName the name of the collection
	 * @return the named collection
	 * @throws CollectionsException
	 */
	DBCollection createCollection(String theCollectionName) throws CollectionsException;

	/**
	* @param theGraph	A collection of objects which will be stored in this graph
	*
	* @return			The collection of objects
	*/
	DBCollection createGraphCollection(URI theGraph) throws CollectionsException;

	/**
	 * Returns true if the collection exists
	 * @param theCollection the name of the collection
	 * @return true if the collection has been created, false otherwise
	 * @throws CollectionsException
	 */
	boolean collectionExists(String theCollection) throws CollectionsException;

	/**
	 * The map goes from a term name to its expansion, both as strings.
	 */
	void setContext(Map<String, String> theContext);

	//operations
	Map<String, String> getNamespaces() throws CollectionsException;

	/**
    * Releases database resources.
    *
    * @throws CollectionsException
    */
	void close() throws CollectionsException;

	/**
	 * Clears (removes) all data from the underlying database.
	 * @throws CollectionsException
	 */
	void clear() throws CollectionsException;

	/**
	 * Go over all the files in and around the database and remove them
	 */
	void drop();


	/**
	 * Returns the builder this database uses to create LDObjects.
	 */
	LDObjectBuilder getLDObjectBuilder();


}
