package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.LDObjectBuilder;
import com.selrobex.jsonld.types.IRI;

import java.util.Map;
import java.util.Set;

/**
 * DEFAULT_NAMESPACE and GRAPH_NAMESPACE end with ':' so a local name can be appended. For example,
 * generateIndividualId(DEFAULT_NAMESPACE) yields tag:stardog:collections:ns:StardogInd-<uuid>.
 * META_GRAPH and the property constants are complete IRIs.
 */
public interface DB {
	
	public static final String COLLECTIONS_NAMESPACE = "tag:stardog:collections:";
	public static final String DEFAULT_NAMESPACE = "tag:stardog:collections:ns:";
	public static final String GRAPH_NAMESPACE = "tag:stardog:collections:graph:";
	public static final String COLLECTIONS_PREFIX = "col";
	public static final String META_GRAPH = "tag:stardog:collections:metadata";
	public static final String M_HAS_GRAPH_PROP = "tag:stardog:collections:hasGraph";
	public static final String BELONGS_TO_PROP = "tag:stardog:collections:belongsTo";
	public static final String HAS_ID = "tag:stardog:collections:hasId";
	public static final String COLLECTION_TYPE = "tag:stardog:collections:Collection";
	public Set<String> getCollectionNames() throws CollectionsException;
	public DBCollection getCollection() throws CollectionsException;
	public DBCollection getCollection(String theName) throws CollectionsException;
	public DBCollection getCollection(IRI theIri);
	public DBCollection getGraphCollection(IRI theGraph) throws CollectionsException;
	public DynamicCollection getDynamicCollection(LDObject theObject);
	public DBCollection createCollection(String theName) throws CollectionsException;
	public DBCollection createGraphCollection(IRI theGraph) throws CollectionsException;
	public boolean collectionExists(String theName) throws CollectionsException;
	
	/**
	 * Adds namespaces. Can also override previous values.
	 */
	public void setContext(Map<String, String> theContext);
	public Map<String, String> getNamespaces() throws CollectionsException;
	public void close() throws CollectionsException;
	public void clear() throws CollectionsException;
	public LDObjectBuilder getLDObjectBuilder();

	public boolean isOpen();
	public void drop();
}
