/*
 * Fluent handle for one Stardog database: builder calls collect address, credentials, options and
 * reasoning, open() turns them into a single StardogConnection, and later operations go through
 * that connection. Named collections live in the metadata graph tag:stardog:collections:metadata
 * as individuals typed tag:stardog:collections:Collection with an rdfs:label. doGetCollection
 * finds one there by SPARQL and, when none matches, doCreateCollection inserts the two statements
 * that make a new one. Type, graph, dynamic and "*" collections come from their own factories
 * without that lookup. setContext replaces the LDObjectBuilder with one bound to the given prefix
 * map.
 */
package com.selrobex.collections.stardog;

import com.selrobex.collections.DB;
import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DynamicCollection;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.LDObjectBuilder;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.jsonld.types.IRI;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A database connection to stardog server
 */
public final class StardogDB implements DB {
	
    static Logger mLog = LoggerFactory.getLogger(StardogDB.class);
    
    private StardogServerAddress mAddress = null;
    private StardogCredentials mCredentials = null;
    /**
     * Starts as empty options; only a non-null withOptions argument replaces it.
     */
    private Options mOptions = Options.create();
    private String mDBName = null;
    /**
     * Remains NONE unless withReasoning receives a non-null type.
     */
    private ReasoningType mReasoningType = ReasoningType.NONE;    
    /**
     * Null until setContext builds it.
     */
    private Map<String, IRI> mContext;
    /**
     * Set by open() or by the connection-based constructor, and reset to null by close.
     */
    private DBConnection mStardogConn = null;
    private LDObjectBuilder mLDObjectBuilder;
    
    // to retrieve a db from server
    private StardogDB(String theName){ 
        // mDBName is only set on this path; the connection-based constructor leaves it null.
        mDBName = theName;
        mContext = null;
        mLDObjectBuilder = LDObjectBuilder.getInstance();
    }
    
    // to retrieve a db from an valid connection
    private StardogDB(DBConnection theConnection){ 
        mStardogConn = theConnection;
        mContext = null;
        mLDObjectBuilder = LDObjectBuilder.getInstance();
    }
    
    /**
     * Takes effect only while no address is set, so the first call wins until close() clears the
     * address.
     */
    public final StardogDB inServer(StardogServerAddress theAddress){
        if (mAddress == null) {
            mAddress = theAddress;
        }
        return this;
    }
    
    public final StardogDB withCredentials(StardogCredentials theCredentials){
        if (mCredentials == null) {
            mCredentials = theCredentials;
        }
        return this;
    }
    
    /**
     * A null type is ignored, and unlike inServer a later non-null call replaces an earlier one.
     */
    public final StardogDB withReasoning(ReasoningType aType){
        if (aType != null) {
            mReasoningType = aType;
        }
        return this;
    }

    public final StardogDB withOptions(Options theOptions){
        if (theOptions != null) {
            mOptions = theOptions;
        }
        return this;
    }

    /**
     * Missing address and credentials fall back to defaults. A connection is made only once, so
     * repeating open() does nothing, and builder calls made after opening do not reach the live
     * connection.
     */
    public final StardogDB open() throws CollectionsException { 
    	
        if (mAddress == null) {
            mAddress = StardogServerAddress.getDefault();
        }

        if (mCredentials == null) {
            mCredentials = StardogCredentials.getDefault();
        }
        
        if (mStardogConn == null) {
            mStardogConn = StardogConnection.open(mAddress, mCredentials, mOptions, mReasoningType, mDBName);
        }
        
        return this;
    }

    // retrieves the DBConnection that must be used for all consequent db operations
    final DBConnection getConnection(){
        return mStardogConn;
    }
    
    /*
     * (non-Javadoc)
     * @see com.selrobex.collections.DB#isOpen()
     */
    @Override
	public final boolean isOpen() {
		// Also false when the underlying connection has been closed directly.
		return ( (mStardogConn != null) && (mStardogConn.isOpen()) ); 
	}

    /*
     * (non-Javadoc)
     * @see com.selrobex.collections.DB#close()
     */
    @Override
	public final void close() throws CollectionsException {
		// Address and credentials are cleared while name, options and reasoning are kept, so a
		// later open() uses the defaults unless inServer and withCredentials are called again.
		if (this.isOpen()) {
            mStardogConn.close();
            mAddress = null;
            mCredentials = null;
            mStardogConn = null;
		}
	}
 
    /*
     * (non-Javadoc)
     * @see com.selrobex.collections.DB#getCollectionNames()
     */
	@Override
	public Set<String> getCollectionNames() throws CollectionsException {

		if (isOpen()) {
		    // Selects each Collection individual in the metadata graph with its label.
		    String theQuery = "SELECT ?id ?name FROM <tag:stardog:collections:metadata> WHERE { ?id a <tag:stardog:collections:Collection> . ?id <" + RDFS.LABEL + "> ?name . }";

		    StardogCursor<TupleQueryResult, BindingSet> aResult = null;
			
			Set<String> theCollections = Sets.newHashSet();
			try {
				aResult = mStardogConn.executeTupleQuery(theQuery);
			
				while (aResult.hasNext()) {
					BindingSet aBinding = aResult.next();
					// Collecting into a set makes two collections sharing a label appear once.
					theCollections.add(aBinding.getValue("name").stringValue());
				}
			}
			catch (CollectionsException ce) {
				mLog.error("Error while retrieving collection names.", ce);
				throw ce;
			}
			
			finally {
				// The cursor is closed on success and on failure, which also releases the
				// repository connection it holds.
				if (aResult != null) {
					aResult.close();
					aResult = null;
				}	
			}
			return theCollections;
		}
		else {
			// Null rather than an empty set when closed; collectionExists reads null as false.
			return null;	
		}
	}
        
    /*
     * (non-Javadoc)
     * @see com.selrobex.collections.DB#getCollection()
     */
	@Override
	public DBCollection getCollection() throws CollectionsException {
		return this.getCollection("*");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DB#getCollection(java.lang.String)
	 */
	@Override
	public DBCollection getCollection(String theName) throws CollectionsException {
		Preconditions.checkNotNull(theName, "the Name of the collection should not be null");
		
        // "*" yields a writable collection even when the database is closed, while any other name
        // yields null then.
        if (theName.toLowerCase().equals("*")) {
            StardogCollection aStarCollection = StardogCollection.getInstance(null, "*", this);
            aStarCollection.setReadOnly(false);
        	return aStarCollection;
        }
        else if (this.isOpen()) {
            return this.doGetCollection(theName);
        }
        else {
        	return null;
        }
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DB#getCollection(com.selrobex.jsonld.types.IRI)
	 */
	@Override
	public DBCollection getCollection(IRI theRdfType) {
		Preconditions.checkNotNull(theRdfType, "the IRI of the rdf:type for the collection should not be null");
		// No open check is made here, unlike the graph and dynamic variants.
		return StardogTypeCollection.getInstance(theRdfType, this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DB#getGraphCollection(com.selrobex.jsonld.types.IRI)
	 */
	@Override
	public DBCollection getGraphCollection(IRI theGraphIRI) throws CollectionsException {
		if (this.isOpen()) {
			return StardogGraphCollection.getInstance(theGraphIRI, this);
		}
		else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DB#getDynamicCollection(com.selrobex.collections.LDObject)
	 */
	@Override
	public DynamicCollection getDynamicCollection(LDObject theFilter) {
		if (this.isOpen()) {
			return new StardogDynamicCollection(theFilter, null, this);
		}
		else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DB#createCollection(java.lang.String)
	 */
	@Override
	public DBCollection createCollection(String theName) throws CollectionsException {
		// A name that already exists returns the existing collection instead of creating a second
		// one.
		return this.doGetCollection(theName);
	}

	@Override
	public DBCollection createGraphCollection(IRI theGraphIRI) throws CollectionsException {
		return this.getGraphCollection(theGraphIRI);
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DB#collectionExists(java.lang.String)
	 */
	@Override
	public boolean collectionExists(String theName) throws CollectionsException{
		Set<String> theCollections = null;
		theCollections = this.getCollectionNames();
		
		return (theCollections != null) ? theCollections.contains(theName) : false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DB#setContext(java.util.Map)
	 */
	@Override
	public void setContext(Map<String, String> theContext) {
		// A fresh map each call, so an earlier context is replaced wholesale; each value is
		// wrapped as an IRI.
		mContext = Maps.newHashMap();

		for (Map.Entry<String, String> anEntry : theContext.entrySet()) {
			mContext.put(anEntry.getKey(), new IRI(anEntry.getValue()));
		}
		
		mLDObjectBuilder = LDObjectBuilder.getInstance(mContext);
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DB#getNamespaces()
	 */
	@Override
    public Map<String, String> getNamespaces() throws CollectionsException {
		return mStardogConn.getNamespaces();
	}


	@Override
	public LDObjectBuilder getLDObjectBuilder() {
		return mLDObjectBuilder;
	}

	
	/**
	 * That's Dangerous!
	 */
	@Override
	public void clear() throws CollectionsException {
		if (this.isOpen()) {
			// Empties every graph of the repository, metadata included.
			mStardogConn.removeAll();
		}
	}
	
	@Override
	public void drop() {
		// does nothing
	}	
	
	//=============================================================================================================================================================//
	// SECTION: Private / Auxiliar methods
	//=============================================================================================================================================================//	
	
	
	
	// looks up a collection by name in the metadata graph, creating it when none matches
    private DBCollection doGetCollection(String theName) throws CollectionsException {
        if (this.isOpen()){
        	
        	// The stored name must equal theName. Only the first row is used.
        	String theQuery = new StringBuilder("SELECT ?id ?name")
        	                                  .append(" FROM <tag:stardog:collections:metadata> ")
        	                                  .append(" WHERE { ?id a ")
        	                                  .append("<")
        	                                  .append("tag:stardog:collections:Collection")
        	                                  .append("> . ")
        	                                  .append("?id <")
        	                                  .append(RDFS.LABEL)
        	                                  .append("> ?name . ")
        	                                  .append("FILTER (str(?name) = \"")
        	                                  .append(escapeLiteral(theName))
        	                                  .append("\" ) . ")
        	                                  .append(" }")
        	                                  .toString();
            
		    StardogCursor<TupleQueryResult, BindingSet> aResult = null;
			
			try {
				aResult = mStardogConn.executeTupleQuery(theQuery);
				if (aResult.hasNext()) {
					BindingSet aBinding = aResult.next();
					Value aRdfId = aBinding.getValue("id");
					return StardogCollection.getInstance(new IRI(aRdfId.stringValue()) , theName, this);
				}
				else {
					// No stored label equals the name, so the collection is created and returned.
					return doCreateCollection(theName);
				}
			}
			catch (CollectionsException ce) {
				mLog.error("Error while retrieving collection.", ce);
				throw ce;
			}	
			finally {
				if (aResult != null) {
					aResult.close();
					aResult = null;	
				}
			}
        }
        else {
        	return null;
        }
    }

    // escapes backslashes and double quotes so the value stays inside a SPARQL string literal
    private static String escapeLiteral(String theValue) {
        if (theValue == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again: a"b\c becomes a\"b\\c.
        return theValue.replace("\\", "\\\\").replace("\"", "\\\"");
    }
	
	private DBCollection doCreateCollection(String theName) throws CollectionsException {
		ValueFactory aVFactory = StardogValueFactory.instance();
		// Each insertProperty below runs and commits in its own transaction.
		String newIndividualId = "tag:stardog:collections:" + Utilities.generateCollectionId();
    	// The type statement and the label statement go into the metadata graph, the shape that
    	// doGetCollection and getCollectionNames query for.
    	mStardogConn.insertProperty(aVFactory.createURI(newIndividualId), RDF.TYPE, aVFactory.createURI("tag:stardog:collections:Collection"), aVFactory.createURI("tag:stardog:collections:metadata"));
    	mStardogConn.insertProperty(aVFactory.createURI(newIndividualId), RDFS.LABEL, aVFactory.createLiteral(theName), aVFactory.createURI("tag:stardog:collections:metadata"));

        return StardogCollection.getInstance(new IRI(newIndividualId), theName, this);
    }

    
	//=============================================================================================================================================================//
	// SECTION: Package methods
	//=============================================================================================================================================================//	
	
    static StardogDB getDB(String theName) {
        return new StardogDB(theName);
    }

    static StardogDB getDB(DBConnection theConnection) {
        return new StardogDB(theConnection);
    }
	
    @Override
	public String toString() {
		// mDBName is null when this was built from a connection, which prints as "null[...]", and
		// mStardogConn is null before open() and after close().
		return mDBName + "[" + mStardogConn + "]";
	}	

}
