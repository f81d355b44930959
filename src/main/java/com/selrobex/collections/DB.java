package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.LDObjectBuilder;
import com.selrobex.jsonld.types.IRI;

import java.util.Map;
import java.util.Set;

/**
 * Every identifier below is built by appending to COLLECTIONS_NAMESPACE. Renaming it changes every
 * graph, property and type identifier this code produces.
 * DEFAULT_NAMESPACE and GRAPH_NAMESPACE end with ':' so a local name can be appended. For example,
 * generateIndividualId(DEFAULT_NAMESPACE) yields tag:stardog:collections:ns:StardogInd-<uuid>.
 * META_GRAPH and the property constants are complete IRIs.
 */
public interface DB {
	
	public static final String COLLECTIONS_NAMESPACE = "tag:stardog:collections:";
	public static final String DEFAULT_NAMESPACE = "tag:stardog:collections:ns:";
	public static final String GRAPH_NAMESPACE = "tag:stardog:collections:graph:";
	public static final String COLLECTIONS_PREFIX = "col";
	/**
	 * META_GRAPH is "tag:stardog:collections:metadata". It has no trailing colon, unlike the
	 * namespace constants above.
	 */
	public static final String META_GRAPH = "tag:stardog:collections:metadata";
	/**
	 * Properties and the type sit directly under the base. For example, BELONGS_TO_PROP is
	 * "tag:stardog:collections:belongsTo" and COLLECTION_TYPE is
	 * "tag:stardog:collections:Collection".
	 */
	public static final String M_HAS_GRAPH_PROP = "tag:stardog:collections:hasGraph";
	public static final String BELONGS_TO_PROP = "tag:stardog:collections:belongsTo";
	public static final String HAS_ID = "tag:stardog:collections:hasId";
	public static final String COLLECTION_TYPE = "tag:stardog:collections:Collection";
	/**
	 *
	 * @return the names of the collections in this DB
	 * @throws CollectionsException
	 */
	public Set<String> getCollectionNames() throws CollectionsException;
	/**
	 * Retrieve the default collection in this database - the database itself
	 *
	 * @return the default collection
	 * @throws CollectionsException
	 */
	public DBCollection getCollection() throws CollectionsException;
	/**
	 * Retrieve a collection by name
	 *
	 * @param theName the name of the collection to return
	 * @return the named collection
	 * @throws CollectionsException
	 */
	public DBCollection getCollection(String theName) throws CollectionsException;
	/**
	 * Return the collection for the provided graph
	 *
	 * @param theIri the graph
	 * @return the collection for the provided graph
	 */
	public DBCollection getCollection(IRI theIri);
	/**
	 * Returns the collection of objects contained in a graph.
	 *
	 * @param theGraph	The graph the objects are stored in.
	 *
	 * @return			The collection of objects which are contained in the named graph.
	 */
	public DBCollection getGraphCollection(IRI theGraph) throws CollectionsException;
	/**
	 * Return the collection for the provided dynamic collection
	 *
	 * @param theOptions the collection options which contain the dynamic collection info
	 * @return the collection
	 */
	public DynamicCollection getDynamicCollection(LDObject theObject);
	/**
	 * Create a collection
	 *
	 * @param theCollectionName the name of the collection
	 * @return the named collection
	 * @throws CollectionsException
	 */
	public DBCollection createCollection(String theName) throws CollectionsException;
	/**
	* @param theGraph	A collection of objects which will be stored in this graph
	*
	* @return			The collection of objects
	*/
	public DBCollection createGraphCollection(IRI theGraph) throws CollectionsException;
	/**
	 * Returns true if the collection exists
	 * @param theCollection the name of the collection
	 * @return true if the collection has been created, false otherwise
	 * @throws CollectionsException
	 */
	public boolean collectionExists(String theName) throws CollectionsException;
	
	/**
	 * Adds namespaces. Can also override previous values.
	 * The map goes from a term name to its expansion, both as strings.
	 */
	public void setContext(Map<String, String> theContext);
	//operations
	public Map<String, String> getNamespaces() throws CollectionsException;
	/**
    * Releases database resources.
    *
    * @throws CollectionsException
    */
	public void close() throws CollectionsException;
	/**
	 * Clears (removes) all data from the underlying database.
	 * @throws CollectionsException
	 */
	public void clear() throws CollectionsException;
	/**
	 * Returns the builder this database uses to create LDObjects.
	 */
	public LDObjectBuilder getLDObjectBuilder();

	public boolean isOpen();
	/**
	 * Go over all the files in and around the database and remove them
	 */
	public void drop();
}
