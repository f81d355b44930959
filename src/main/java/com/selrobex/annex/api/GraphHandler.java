package com.selrobex.annex.api;

import com.selrobex.annex.api.AnnexError.ErrorType;
import com.selrobex.annex.utils.AnnexExceptions;
import com.selrobex.annex.utils.Http;
import com.selrobex.collections.DB;
import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.DBMS;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.stardog.Stardog;
import com.selrobex.collections.stardog.StardogConnection;
import com.selrobex.collections.stardog.StardogCredentials;
import com.selrobex.collections.stardog.StardogServerAddress;
import com.selrobex.jsonld.types.IRI;
import com.selrobex.jsonld.types.LanguageTaggedString;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import org.openrdf.repository.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A handler class wrapping routines for CRUD operations on a Stardog store and implementing 
 * CRUD operations for a RESTful HTTP API</p>
 *
 */
public final class GraphHandler implements AnnexHandler {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(GraphHandler.class);


	/**
	 * Stardog database management system
	 */
	private DBMS mStardog;
	private DB mDB = null;
	
	public static enum UpdateResult {
		UPDATED,
		ID_MISSMATCH,
		NOT_UPDATED
	}

	/**
	 * Opens the named repository and installs its namespace map as the context, so prefixed names
	 * can be resolved. Failures are rethrown unchecked, so construction fails instead of returning
	 * a half-built handler.
	 */
	public GraphHandler(String theDbProto, String theDbHost, String theDbUser, String theDbPwd, String theDbRepo) {
		mStardog = new Stardog (new StardogServerAddress(theDbProto, theDbHost), new StardogCredentials(theDbUser, theDbPwd));
		try {
			mDB = mStardog.getDB(theDbRepo);
			mDB.setContext(mDB.getNamespaces());
		} catch (Exception e) {
			Throwables.propagate(e);
		}
	}
	
	
	/**
	 * Same as the plain constructor, but opens a reasoning database. The level must match a
	 * ReasoningType constant name exactly.
	 */
	public GraphHandler(String theDbProto, String theDbHost, String theDbUser, String theDbPwd, String theDbRepo, String theReasoningLevel) {
		mStardog = new Stardog (new StardogServerAddress(theDbProto, theDbHost), new StardogCredentials(theDbUser, theDbPwd));
		try {
			ReasoningType aReasoningType = ReasoningType.NONE;
			// unknown reasoning levels fall back to NONE
			try { aReasoningType = ReasoningType.valueOf(theReasoningLevel);
			} catch (Exception e) {
			}
			// Reasoning is chosen when the database is opened and does not change afterwards.
			mDB = mStardog.getReasoningDB(theDbRepo, aReasoningType);
			mDB.setContext(mDB.getNamespaces());
		} catch (Exception e) {
			Throwables.propagate(e);
		}
	}
	
	/**
	 * Uses the default Stardog server and the caller's context instead of the repository's
	 * namespaces.
	 */
	GraphHandler(String theDb, Map<String,String> theContext) {
		mStardog = new Stardog();
		try {
			mDB = mStardog.getDB(theDb);
			mDB.setContext(theContext);
		} catch (Exception e) {
			Throwables.propagate(e);
		}
	}
	
	/**
	 * Wraps an existing connection. Only reading the namespaces can fail here.
	 */
	GraphHandler(DBConnection theConnection) {
		mStardog = new Stardog();
		mDB = mStardog.getDB(theConnection);
		try {
			mDB.setContext(mDB.getNamespaces());
		} catch (CollectionsException e) {
			Throwables.propagate(e);
		}
	}
	
	GraphHandler(Repository theRepo) throws CollectionsException {
		this (new StardogConnection(theRepo));
	}
	
	/**
	 * Replaces the prefix map used to resolve compact names in later requests.
	 */
	public void setContext(Map<String,String> theContext) {
		mDB.setContext(theContext);
    }
	
	/**
	 * <p>closes the underlying DB connection</p>
	 */
	@Override
	public void shutDown() {
		try {
			mDB.close();
			// Cleared only after close succeeds.
			mDB = null;
		} catch (CollectionsException ce) {
			LOGGER.error("Exception while shutting down handler", ce);
		}
	}

	/*************************************************************************************************************************************************
	 * RESTful HTTP API methods
	 *************************************************************************************************************************************************/


	/**
	 * <p>GET method for getting  a resource as context specified and referenced by provided ID. 
	 * The return object's attributes will be limited to the ones listed in the argument 
	 * <code>theFields</code></p>
	 * @param theId ID of object to fetch 
	 * @param theFields String representation of fields limiting the objects attributes to be returned
	 * @return a JSON String representation of the object
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	
	public String getGenericResource(String theId, List<String> theFields) throws AnnexError {
		String aColName = "*";
		try { 
			// A null ID or a missing object gives an empty string, not an error. getResource
			// throws NOT_FOUND in the same cases.
			if (theId == null) return "" ;
			LDObject aFoundObj = this.getLDObject(aColName, theId, theFields);
			if (aFoundObj == null) return "" ;
			return aFoundObj.toString();
		} catch (NoSuchMethodException nsme) {
			throw new AnnexError(ErrorType.BAD_REQUEST);
		} catch (URISyntaxException use) {
			throw new AnnexError(ErrorType.NOT_FOUND);
		} catch (CollectionsException ce) {
			throw new AnnexError(ce.getMessage(), ErrorType.SERVER_ERROR);
		}
	}
	
	/**
	 * <p>DELETE method for deleting  a resource referenced by provided ID.</p>
	 * 
	 * @param theId ID of object to delete 
	 * @return a JSON String representation of the confirmation message
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	
	public String deleteGenericResource(String theId) throws AnnexError {
		try {
			if (theId != null) { 
				// This removes the ID from the default collection, without a type. The reply is
				// "{}" whether or not anything matched.
				LDObject aObjRef = mDB.getLDObjectBuilder().newLDObject().withId(new IRI(theId)).create();
				DBCollection aCol = mDB.getCollection();
				aCol.remove(aObjRef);
				return "{}";
			}
		} catch (CollectionsException ce) {
			throw new AnnexError(ce.getMessage(), ErrorType.SERVER_ERROR);
		}
		// Reached only when theId is null.
		throw new AnnexError(ErrorType.NOT_FOUND);
	}

	/**
	 * <p>GET method for getting  a resource as context specified by collection name (identified by
	 * the collection's RDF type) and referenced by provided ID. The return object's attributes 
	 * will be limited to the ones listed in the argument <code>theFields</code></p>
	 * @param theId ID of object to fetch 
	 * @param theFields String representation of fields limiting the objects attributes to be returned
	 * @param theColName Context collection of object to fetch handled as the collection's 
	 * RDF type URI. E.g.: if we's like to get a person, we would set <code>theColName = "http://xmlns.com/
	 * foaf/0.1/Person"</code>
	 * @return a JSON String representation of the object
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	public String getResource(String theId, List<String> theFields, String theColName) throws AnnexError{
		try { 
			// This AnnexError is not caught by the handlers below, so it reaches the caller as
			// NOT_FOUND.
			if (theColName == null || theId == null) throw new AnnexError(ErrorType.NOT_FOUND);
			LDObject aFoundObj = this.getLDObject(theColName, theId, theFields);
			if (aFoundObj != null) return aFoundObj.toString();
		} catch (NoSuchMethodException nsme) {
			throw new AnnexError(nsme.getMessage(), ErrorType.BAD_REQUEST);
		} catch (URISyntaxException use) {
			throw new AnnexError(use.getMessage(), ErrorType.NOT_FOUND);
		} catch (CollectionsException ce) {
			throw new AnnexError(ErrorType.SERVER_ERROR);
		}
 		// Reached when no object with this ID exists in the collection.
 		throw new AnnexError(ErrorType.NOT_FOUND);
	}
	
	/**
	 * <p>GET method for getting a collection of objects. The access path passed using the argument
	 * <code>theColName</code>e determines which collection to query. If this parameter is null 
	 * a search is performed across all collections in the database. A maximum of theLimit
	 * objects is returned. Thereof the first theOffset objects are skipped. 
	 * If theOffset > (number of matching items in DB - theLimit) an empty collection is returned.
	 * The search criteria are handled as conjunction and are derived from the request parameters
	 * passed to the servlet. The matching objects are returned in the JSON format defined by using
	 * the collection's RDF type as JSON type.</p>
	 * 
	 * @param theColName Context collection of object to fetch handled as the collection's 
	 * RDF type URI. E.g.: if we's like to get a person, we would set <code>theColName = "http://xmlns.com/
	 * foaf/0.1/Person"</code>
	 * @param theLimit limits the number of objects to be returned to the argument's value
	 * @param theOffset skips the first theOffset matching items
	 * @param theOrderFields sorts the items to be returned by the fields specified
	 * @param theFields String representation of fields limiting the objects attributes to be returned
	 * @param theFilters a list of String representations of filters on the fields' values. The 
	 * filters should be inserted in the order they are to be taken into account, with the first 
	 * filter of the list considered first
	 * @return a JSON String representation of the arrays of objects
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	public String getCollection(String theColName, int theLimit, int theOffset, List<String> theOrderFields, List<String> theFields, List<String> theFilters) throws AnnexError {
		List<LDObject> aObjsFound = null;
		JsonArray aJsonArray = new JsonArray();
		try {
			// A null collection name means the default collection, through parseCollection.
			aObjsFound = this.getListOfObjects(theColName, theLimit, theOffset, theOrderFields, theFields, theFilters);
			if (aObjsFound.size() > 0) {  
				for (LDObject aLDObject : aObjsFound) {
					// Each object is serialized and re-parsed so the array holds JSON elements
					// rather than quoted strings.
					aJsonArray.add(new JsonParser().parse(aLDObject.toString()));
				}
			}
		} catch (NoSuchMethodException nsme) {
			throw new AnnexError(nsme.getMessage(), ErrorType.BAD_REQUEST);
		} catch (CollectionsException ce) {
			throw new AnnexError(ce.getMessage(), ErrorType.SERVER_ERROR);
		} catch (AnnexError use) {
			throw use;
		}
		return aJsonArray.toString();
	}
	
	/**
	 * <p>GET method for getting a collection of objects. All objects that are referenced by the
	 * property URI specified using the argument <code>thePropUri</code> are queried. 
	 * A maximum of theLimit objects is returned. Thereof the first theOffset
	 * objects are skipped. If theOffset > (number of matching items in DB - theLimit) an empty 
	 * collection is returned. The search criteria are handled as conjunction and are derived from 
	 * the request parameters passed to the servlet. The matching objects are returned in the JSON
	 * format defined by using the collection's RDF type as JSON type.</p>
	 * 
	 * @param thePropUri URI of property to be queried. Accepted URI values comprise vocabulary URI in LOD-cloud and overlay ontology prefixes, e.g.: &lt;http://dbpedia.org/ontology/Person&gt;, dbo:Person , owl:nothing.
	 * @param theLimit limits the number of objects to be returned to the argument's value
	 * @param theOffset skips the first theOffset matching items
	 * @param theOrderFields sorts the items to be returned by the fields specified
	 * @param theFields String representation of fields limiting the objects attributes to be returned
	 * @param theFilters a list of String representations of filters on the fields' values. The 
	 * filters should be inserted in the order they are to be taken into account, with the first 
	 * filter of the list considered first
	 * @return a JSON String representation of the arrays of objects
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	
	
	public String getCollectionUsing(String thePropUri, int theLimit, int theOffset, List<String> theOrderFields, List<String> theFields, List<String> theFilters) throws AnnexError {
		List<LDObject> aObjsFound = null;
		JsonArray aJsonArray = new JsonArray();
		try {
			aObjsFound = this.getListOfObjectsUsingProperty(thePropUri, theLimit, theOffset, theOrderFields, theFields, theFilters);
			if (aObjsFound.size() > 0) {  
				for (LDObject aLDObject : aObjsFound) {
					aJsonArray.add(new JsonParser().parse(aLDObject.toString()));
				}
			}
		} catch (NoSuchMethodException nsme) {
			throw new AnnexError(nsme.getMessage(), ErrorType.BAD_REQUEST);
		} catch (URISyntaxException use) {
			throw new AnnexError(use.getMessage(), ErrorType.NOT_FOUND);
		} catch (CollectionsException ce) {
			throw new AnnexError(ce.getMessage(), ErrorType.SERVER_ERROR);
		}
		return aJsonArray.toString();
	}
	
	/**
	 * <p>POST method for creating a new object. The new object is passed within the request's
	 * body to the servlet as JSON serialized LDObject. The new object is instantiated by 
	 * deserializing the JSON representation passed with the request and subsequently stored in
	 * the collection accessed by the provided RDF URI. The serialized representation of the new
	 * object is returned as servlet's response indicating success. If the body is not JSON an
	 * empty object is returned.</p>
	 *
	 * @param theCollection handled as the collection's 
	 * RDF type URI. E.g.: if we's like to get a person, we would set <code>theColName = "http://xmlns.com/
	 * foaf/0.1/Person"</code>
	 * @param theInputFormat provides additional information about the nature of theBody 
	 * e.g.: <code>"application/json"</code>
	 * @param theBody InputStream representation of the new object as represented in body part of POST request
	 * @return a JSON String representation of the new object that has been created 
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */

	public String createResource(String theCollection,
			String theInputFormat, InputStream theBody) throws AnnexError {
		try {
			//Data requested as JSON object
			if ((theBody.available() < 0) || !(theInputFormat.contains("application/json"))) {
				return "{}";
			}
			// The body is always decoded as UTF-8, whatever charset the format names.
			String theBodyStr = Http.streamToString(theBody, Charsets.UTF_8);
			// The collection is resolved before the body is parsed, so a bad type fails before
			// anything is stored.
			DBCollection aCol = parseCollection(theCollection);
			LDObject aNewObj = createNewObject(aCol, theBodyStr);
			return aNewObj.toString();
		} catch (IOException ioe) {
			throw new AnnexError(ioe, ErrorType.SERVER_ERROR);
		} catch (CollectionsException e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		} 
		
	}
	
	/**
	 * <p>PUT method for updating exisintg objects. The new object containing the data to update
	 * is passed within the request's body to the servlet as JSON serialized LDObject. The 
	 * object's ID is encoded in the path part and a collection accessed by the provided RDF URI 
	 * is used for the update. The path ID will be matched against the request's body object 
	 * wrt. id. If they are equal, the stored object will be replaced by the request's body object.
	 * The serialized representation of the new (replaced) object is returned as servlet's response
	 * indicating success. If the path ID differs from the ID coded within the body object an 
	 * AnnexError is thrown.</p>
	 * 
	 * @param theCollection Context collection of object to update handled as the collections RDF type 
	 * URI. E.g.: if we's like to update a person, we would set <code>theColName = 
	 * "http://xmlns.com/foaf/0.1/Person"</code>
	 * @param theId ID of object to be replaced
	 * @param theInputFormat provides additional information about the nature of theBody 
	 * e.g.: <code>"application/json"</code>
	 * @param theBody InputStream representation of new object as represented in body part of PUT request
	 * @return a JSON String representation of the object as updated
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	
	public String updateResource(String theCollection, String theId,
			String theInputFormat, InputStream theBody) throws AnnexError {
		try {
			// Unlike POST, a body that is not JSON is rejected with BAD_REQUEST here.
			if ((theBody.available() < 0) || !(theInputFormat.contains("application/json"))) {
				throw new AnnexError(ErrorType.BAD_REQUEST);
			}
			String aBodyStr = Http.streamToString(theBody, Charsets.UTF_8);
			LDObject anUpdatedObj = updateObject(theCollection, theId, aBodyStr);
			// A null result covers both an ID mismatch and an unparsable body, and both are
			// reported as NOT_FOUND.
			if (anUpdatedObj == null) {
				throw new AnnexError(ErrorType.NOT_FOUND);
			}
			return anUpdatedObj.toString();
		} catch (IOException ioe) {
			throw new AnnexError(ioe, ErrorType.SERVER_ERROR);
		} catch (CollectionsException e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		} 
		
	}

	/**
	 * <p>PATCH method for updating exisintg objects. The fields/values to update
	 * are passed within the request's body to the servlet as JSON serialized LDObject. The 
	 * object's ID is encoded in the path part and a collection accessed by the provided RDF URI 
	 * is queried for the (ID = path ID) object to update. The (ID = path ID) object's fields will 
	 * be updated to the corresponding values given in the body object. An empty JSON object is
	 * returned as servlet's response indicating success. If no (ID = path ID) object exists an
	 * AnnexError is thrown.</p>
	 * 
	 * 
	 * @param theCollection Context collection of object to update handled as the collections RDF type 
	 * URI. E.g.: if we's like to update a person, we would set <code>theColName = 
	 * "http://xmlns.com/foaf/0.1/Person"</code>
	 * @param theId ID of object to be patched
	 * @param theInputFormat provides additional information about the nature of theBody 
	 * e.g.: <code>"application/json"</code>
	 * @param theBody InputStream representation of the changes as represented in body part of PATCH request
	 * @return a JSON String representation of an empty envelope object
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	
	public String patchResource(String theCollection, String theId,
			String theInputFormat, InputStream theBody) throws AnnexError {
		String theBodyStr;
		try {
			if ((theBody.available() < 0) || !(theInputFormat.contains("application/json"))) {
				throw new AnnexError(ErrorType.BAD_REQUEST);
			}
			theBodyStr = Http.streamToString(theBody, Charsets.UTF_8);
			// False means no object with this ID exists in the given type's collection.
			if (!patchObject(theCollection, theId, theBodyStr)) {
				throw new AnnexError(ErrorType.NOT_FOUND);
			}
		} catch (IOException ioe) {
			throw new AnnexError(ioe, ErrorType.SERVER_ERROR);
		} catch (AnnexError ae) {
			throw ae;
		} catch (Exception e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		} 
		return "{}";
	}

	/**
	 * <p>DELETE method for deleting exisintg objects referenced by theId. Objects to be deleted 
	 * are contained in a context collection of objects whose RDF type is given through 
	 * theColName</p>
	 * 
	 * @param theColName Context collection of object to update handled as the collections' RDF type 
	 * URI. E.g.: if we's like to delete a person, we would set <code>theColName = "http://xmlns.com/
	 * foaf/0.1/Person"</code>
	 * @param theId ID of object to delete
	 * @return a JSON String representation of an empty envelope object
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	
	public String deleteResource(String theColName, String theId) throws AnnexError {
		try {
			// If either argument is null, nothing is deleted and "{}" is still returned.
			if (theColName != null && theId != null) {
				this.deleteLDObject(theColName, theId);
			}
		} catch (CollectionsException e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		} catch (URISyntaxException e) {
			throw new AnnexError(e, ErrorType.SERVER_ERROR);
		} 
		return "{}";
	}
	
	/**
	 * <p> GET method for getting the Namespaces as defined in the database</p>
	 * 
	 * @return a JSON String representation of the Namespaces as a key value mapping
	 * @throws AnnexError Internal server failure. Please see description for more details
	 */
	public String getNamespaces() throws AnnexError {
		try {
			JsonObject aJson = new JsonObject();
			// The output is keyed by the map's values and holds the map's keys. If two keys share
			// a value, the later one overwrites the earlier, because JsonObject keeps one entry
			// per name.
			for (Iterator<Entry<String, String>> aIterator = mDB.getNamespaces().entrySet().iterator(); aIterator.hasNext(); ) {
				Entry<String, String> aNamespace = aIterator.next();
				aJson.addProperty(aNamespace.getValue(), aNamespace.getKey());
			}
			return aJson.toString();
		} catch (CollectionsException e) {
			throw new AnnexError(e.getMessage(), ErrorType.SERVER_ERROR);
		}
	}

	
	/*************************************************************************************************************************************************
	 * Database management methods
	 *************************************************************************************************************************************************/	

	
	/**
	 * <p>This method searches in the collection referenced by theColName for an object 
	 * with an id matching theId parameter. If theColName is "*" the id is searched for in the
	 * whole graph</p>
	 * 
	 * @param theColName Context collection of object to fetch handled as the collection's 
	 * RDF type URI. E.g.: if we's like to get a person, we would set <code>theColName = "http://
	 * xmlns.com/foaf/0.1/Person"</code>
	 * @param theId ID of object to fetch
	 * @param theFields LDObject of fields to be returned
	 * @return the object as it was found in DB
	 * @throws NoSuchMethodException The field selection could not be parsed
	 * @throws URISyntaxException the collection name can't be converted to a valid URI
	 */	
	public LDObject getLDObject(String theColName, String theId, List<String> theFields) throws NoSuchMethodException, URISyntaxException, CollectionsException {
		// Only the exact one-character string "*" searches the whole graph. Any other name, " *"
		// included, must parse as an IRI.
		if ((theColName.length()==1) && (theColName.charAt(0) == '*')) {
			//Do nothing since we wanna search in the whole DB
		} else {
			// Handle arguments & define collection to be accessed
			IRI aRdfType;
			try {
				aRdfType = new IRI(theColName);
			} catch (Exception e) {
				// IRI failures are repackaged as URISyntaxException, which the HTTP methods map to
				// NOT_FOUND.
				throw new URISyntaxException(e.getMessage(), e.getCause().getMessage());
			}
			 mDB.getCollection(aRdfType);
		}
		
		// The raw name is passed here, so "*" reaches the database unchanged.
		DBCollection aCol = mDB.getCollection(theColName);		
		// The query matches on ID only. Callers treat a null result as not found.
		LDObject aQueryObj = mDB.getLDObjectBuilder().newLDObject().withId(new IRI(theId)).create();
		LDObject aFieldSelectObj = null;
		
		try {
			if (theFields!=null && theFields.size() > 0) {
				aFieldSelectObj = parseFieldSelection(theFields);
			}

		} catch (Exception e) {
			// Any failure while parsing the field selection becomes NoSuchMethodException, which
			// callers map to BAD_REQUEST.
			throw new NoSuchMethodException("Attribute parsing error");
		}
		return aCol.findOne(aQueryObj, aFieldSelectObj);
	}

	
	/**
	 * <p>This method searches in the collection referenced by theColName for objects 
	 * according to the query specified. The results are returned limited by the argument theLimit
	 * and the offset theOffset. The search criteria are handled as conjunction and are derived from 
	 * the filter parameters. If theColName is null the search is performed across all 
	 * collections</p>
	 * 
	 * @param theColName Context collection of object to fetch handled as the collection's 
	 * RDF type URI. E.g.: if we's like to get a person, we would set <code>theColName = 
	 * "http://xmlns.com/foaf/0.1/Person"</code>
	 * @param theLimit limits the number of objects to be returned to the argument's value
	 * @param theOffset skips the first theOffset matching items
	 * @param theOrder sorts the items to be returned by the fields specified
	 * @param theFields String representation of fields limiting the objects attributes to be returned
	 * @param theFilters a list of String representations of filters on the fields' values
	 * @return an ArrayList of LDObjects found in DB
	 * @throws NoSuchMethodException 
	 * The request's content could not be parsed into a LDObject because of invalid
	 * argument values
	 */
	public List<LDObject> getListOfObjects(String theColName, int theLimit, int theOffset, List<String> theOrder, List<String> theFields, List<String> theFilters)
			throws NoSuchMethodException, AnnexError, CollectionsException {
		
		//Define collection to be accessed
		DBCollection aCol = this.parseCollection(theColName);
		LDObject aFieldSelectObj = null;
		LDObject aFilterObj = null;
		LDObject aOrderObj = null;
		//Parse search parameters
		try {
			if (theFields != null && theFields.size() > 0) {
				aFieldSelectObj = parseFieldSelection(theFields);
			}
			if (theFilters != null && theFilters.size() > 0) {
				aFilterObj = parseFilter(theFilters);
			}
			if (theOrder != null && theOrder.size() > 0) {
				aOrderObj = parseOrderBy(theOrder);
			}
			
		} catch (Exception e) {
			throw new NoSuchMethodException("Attribute parsing error");
		}
		DBCursor aObjCursor = null;
		List<LDObject> aObjsFound = Lists.newArrayList();
		try {
			aObjCursor = aCol.find(aFilterObj, aFieldSelectObj).limit(theLimit).skip(theOffset).sort(aOrderObj);
			while (aObjCursor.hasNext()) {
				aObjsFound.add(aObjCursor.next());
			}
		} catch (Exception e) {
			throw new CollectionsException(e);
		} finally {
		       // The cursor is closed on every path, including after a failed query.
		       try {
		    	   if (aObjCursor != null) aObjCursor.close();
		       } catch (IOException ioe) {
		           LOGGER.error("Error while closing cursor.", ioe);
		       }
		}
		return aObjsFound;
	}
	
	/**
	 * <p>Searches the whole graph for objects having the property thePropertyUri, combined with
	 * the given filters, and returns them limited by theLimit and skipping theOffset items</p>
	 */
	public List<LDObject> getListOfObjectsUsingProperty(String thePropertyUri, int theLimit, int theOffset, List<String> theOrder, List<String> theFields, List<String> theFilters)
			throws NoSuchMethodException, URISyntaxException, CollectionsException {
		try {
			// This only checks that the property parses as an IRI. The raw string, not the parsed
			// IRI, is used as the query key below.
			new IRI(thePropertyUri);
		} catch (Exception e) { 
			throw new URISyntaxException(e.getMessage(), e.getCause().getMessage());
		}
		LDObject aFieldSelectObj = null;
		LDObject aFilterObj = null;
		LDObject aOrderObj = null;
		//Parse search parameters
		try {
			if (theFields != null && theFields.size() > 0) {
				aFieldSelectObj = parseFieldSelection(theFields);
			}
			if (theFilters != null && theFilters.size() > 0) {
				aFilterObj = parseFilter(theFilters);
			}
			if (theOrder != null && theOrder.size() > 0) {
				aOrderObj = parseOrderBy(theOrder);
			}
			
		} catch (Exception e) {
			throw new NoSuchMethodException("Attribute parsing error");
		}
		DBCursor aObjCursor = null;
		List<LDObject> aObjsFound = Lists.newArrayList();
		try {
			//Define collection to be accessed
			DBCollection aCol = mDB.getCollection("*");
			LDObject aPropertyQuery = mDB.getLDObjectBuilder().newLDObject().create();
			aPropertyQuery.put(thePropertyUri, null);
			if (aFilterObj != null) {
				// Parsed filters are merged into the property query, so they narrow the same
				// search.
				for (Entry<String, Object> anEntry : aFilterObj.getProperties().entrySet()) {
					if (!aPropertyQuery.containsKey(anEntry)) {
						aPropertyQuery.append(anEntry.getKey(), anEntry.getValue());
					}
				}
			}
			// The field selection goes through fields() here rather than as a second argument to
			// find.
			aObjCursor = aCol.find(aPropertyQuery).fields(aFieldSelectObj).limit(theLimit).skip(theOffset).sort(aOrderObj);
			while (aObjCursor.hasNext()) {
				aObjsFound.add(aObjCursor.next());
			}
		} catch (Exception e) {
			throw new CollectionsException(e);
		} finally {
		       try {
		    	   if (aObjCursor != null) aObjCursor.close();
		       } catch (IOException ioe) {
		           LOGGER.error("Error while closing cursor.", ioe);
		       }
		}
		return aObjsFound;
	}
	
	
	/**
	 * <p>Creates a new object in the collection referenced by the argument theCollection.
	 * The received serialization theObjSerialization is first translated into a LDObject and then 
	 * stored in the according collection of the database.</p>
	 *
	 * @param theCollection handled as the collection's 
	 * RDF type URI. E.g.: if we's like to get a person, we would set <code>theColName = "http://xmlns.
	 * com/foaf/0.1/Person"</code>
	 * @param theObjSerialization String the the receievd data can be deserialized from
	 * @return LDObject representing the new object stored in database
	 * @throws AnnexError The collection name can't be converted to a valid IRI
	 */
	public LDObject createNewObject(String theCollection, String theObjSerialization) throws AnnexError, CollectionsException {
		return createNewObject(this.parseCollection(theCollection), theObjSerialization);
	}
	
	/**
	 * <p>Creates a new object in the used context. 
	 * The received serialization theObjSerialization is first translated into a LDObject and then 
	 * stored in the according collection of the database.</p>
	 *
	 * @param theCollection handled as the collection to use 
	 * @param theObjSerialization String the the received data can be deserialized from
	 * @return LDObject representing the new object stored in database
	 * @throws CollectionsException 
	 */
	public LDObject createNewObject(DBCollection theCollection, String theObjSerialization) throws CollectionsException {
		LDObject aNewObj;
		// Parsing and saving happen under the lock on mDB, which the other write methods also
		// take, so writes through one handler run one at a time.
		synchronized (mDB) {
			// The stored object's ID comes from the body; theCollection only decides where it is
			// saved.
			aNewObj = mDB.getLDObjectBuilder().fromString(theObjSerialization);	
			theCollection.save(aNewObj);
		}
		return aNewObj;
	}
	
	/**
	 * <p>Updates an object in the according collection of the database that is identified by theId
	 * (rdf:about)</p>
	 * 
	 * @param theColName handled as the collection's 
	 * RDF type URI. E.g.: if we's like to get a person, we would set <code>theColName = "http://xmlns.com
	 * /foaf/0.1/Person"</code>
	 * @param theId ID of object to replace
	 * @param theObjSerialization String representation of the object as represented in database 
	 * after update
	 * @return the updated object, or null if the IDs differ or nothing could be parsed
	 * @throws AnnexError The collection name can't be converted to a valid IRI
	 */
	public LDObject updateObject(String theColName, String theId, String theObjSerialization) throws AnnexError, CollectionsException {
		return updateObject(this.parseCollection(theColName), theId, theObjSerialization);
	}
	
	
	/**
	 * <P>Updates an object in the according collection of the database. The ID of the current
	 * matched object must be identical to the received ID (rdf:about)</P>
	 * 
	 * @param theCollection the collection to use
	 * @param theId ID of object to replace
	 * @param theObjSerialization String representation of the object as represented in database 
	 * after update
	 * @return the updated object, or null if the IDs differ or nothing could be parsed
	 * @throws CollectionsException 
	 */
	public LDObject updateObject(DBCollection theCollection, String theId, String theObjSerialization) throws AnnexError, CollectionsException {
		synchronized (mDB) {
			// The body's own ID must equal theId once both are built as IRIs. Otherwise null is
			// returned and nothing is written. A body that parses to null also yields null.
			LDObject aChangesObj = mDB.getLDObjectBuilder().fromString(theObjSerialization);
			LDObject anIDcheck = mDB.getLDObjectBuilder().newLDObject().withId(new IRI(theId)).create();
			if (aChangesObj != null) {
				if (!aChangesObj.getId().equals(anIDcheck.getId())) {
					return null;
				} else {
					theCollection.update(aChangesObj);
					return aChangesObj;
				}
			}
		}
		return null;
	}
	
	/**
	 * <p>Updates an objects fields in the specified collection of the database that is identified
	 * by theId (rdf:about)</p>
	 * 
	 * @param theColName handled as the collection's 
	 * RDF type URI. E.g.: if we's like to get a person, we would set <code>theColName = "http://xmlns.com
	 * /foaf/0.1/Person"</code>
	 * @param theId ID of object to patch
	 * @param theChangesSerialization String the the changes in the objects fields can be 
	 * deserialized from
	 * @return true if it was successful, false if object could not be found
	 * @throws URISyntaxException when the type cannot be converted to a valid URI
	 * @throws CollectionsException 
	 */
	public boolean patchObject(String theColName, String theId, String theChangesSerialization) throws URISyntaxException, CollectionsException {
		// The lookup and the update share one lock on mDB, so other writes through this handler
		// cannot change the object between findOne and update.
		synchronized (mDB) {
			// Parse RDF type string into a IRI
			IRI aRdfType;
			try {
				aRdfType = new IRI(theColName);
			} catch (Exception e) {
				throw new URISyntaxException(e.getMessage(), e.getCause().getMessage());
			}
			
			DBCollection aCol = mDB.getCollection(aRdfType);
			// The object is looked up in the collection of the given type. An object with this ID
			// but a different type counts as not found and gives false.
			LDObject aObjRef =  aCol.findOne(mDB.getLDObjectBuilder().newLDObject().withId(new IRI(theId)).create());
			if (aObjRef == null) return false;
			else {
				System.out.println(theChangesSerialization);
				LDObject aChangesObj = mDB.getLDObjectBuilder().fromString(theChangesSerialization);
				// The stored object is the match and the parsed changes are the new values. Only
				// then is true returned.
				aCol.update(aObjRef, aChangesObj);
				return true;
			}
		}
	}
	

	
	/**
	 * <p>Deletes an object in the specified collection of the database referenced by  the 
	 * id parameter</p>
	 * 
	 * @param theColName handled as the collection's 
	 * RDF type URI. E.g.: if we's like to delete a person, we would set <code>theColName 
	 * = "http://xmlns.com/foaf/0.1/Person"</code>
	 * @param theId to delete
	 * @throws URISyntaxException 
	 * @throws CollectionsException 
	 */
	public void deleteLDObject(String theColName, String theId)
			throws URISyntaxException, CollectionsException {
		synchronized (mDB) {
			LDObject aObjRef = mDB.getLDObjectBuilder().newLDObject().withId(new IRI(theId)).create();
			
			IRI aRdfType;
			try {
				aRdfType = new IRI(theColName);
			} catch (Exception e) {
				throw new URISyntaxException(e.getMessage(), e.getCause().getMessage());
			}
			DBCollection aCol = mDB.getCollection(aRdfType);
			aCol.remove(aObjRef);
		}
	}
	
	/*************************************************************************************************************************************************
	 * Utility methods
	 *************************************************************************************************************************************************/
	
	private DBCollection parseCollection(String theCollection) throws AnnexError, CollectionsException {
		DBCollection aCol;
		// A null name selects the default collection. A name that is not an IRI becomes a
		// SERVER_ERROR.
		if (theCollection!= null) {
			IRI aRdfType;
			try {
				aRdfType = new IRI(theCollection);
			} catch (Exception e) {
				throw new AnnexError(e, ErrorType.SERVER_ERROR);
			}
			 aCol = mDB.getCollection(aRdfType);
		} else {
			// No type given: use the default collection
			aCol = mDB.getCollection();
		}
		return aCol;
	}
	
	private LDObject parseFieldSelection(List<String> theFields) {
		LDObject aFilterObj = mDB.getLDObjectBuilder().newLDObject().create();
		for (String aFieldParam : theFields) {
			// Each field parameter loses one delimiter character at each end and is then split on
			// commas, for example "[name,age]" selects name and age, each mapped to 1. Empty
			// tokens are skipped, so "[a,,b]" gives a and b. A parameter shorter than two
			// characters throws, and callers report that as a NoSuchMethodException (a 400 in the
			// HTTP methods).
			String aFieldStr = aFieldParam.substring(1, aFieldParam.length()-1);
			StringTokenizer aTokenizer = new StringTokenizer(aFieldStr, ",");
			while (aTokenizer.hasMoreTokens()) {
				String aFieldName = aTokenizer.nextToken();
				aFilterObj.append(aFieldName, 1);
			}	
		}
		return aFilterObj;
	}
	
	private LDObject parseFilter(List<String> theFilters) throws ParseException {
		LDObject aFilterObj = mDB.getLDObjectBuilder().newLDObject().create();
		for (String aFilter : theFilters) {
			// Each filter is one delimiter character at each end around "field|operator|value",
			// for example "(age|$gt|30)" becomes age -> {$gt: 30}. Empty tokens are skipped, so
			// fewer than three non-empty parts throw. Callers turn that into
			// NoSuchMethodException. A value can never contain '|'.
			String aFilterStr = aFilter.substring(1, aFilter.length()-1);
			System.out.println("Parsing: " + aFilterStr);
			StringTokenizer aTokenizer = new StringTokenizer(aFilterStr, "|");
			String aFieldName = aTokenizer.nextToken();
			String aCompOp = aTokenizer.nextToken();
			String aValStr = aTokenizer.nextToken();
			Object aValObj;
			try {
				// The value is tried as a number first, using the default locale's format, which
				// also reads a leading number, so "12abc" yields 12. Only if no number is found is
				// it tried as an IRI, then as a language-tagged string, and otherwise kept as
				// plain text.
				aValObj = NumberFormat.getInstance().parse(aValStr);
			} catch (ParseException pe) {
				if (isURI(aValStr)) {
					aValObj = mDB.getLDObjectBuilder().newLDObject().withId(new IRI(aValStr)).create();
				} else if (aValStr.indexOf('@')>0 && aValStr.charAt(aValStr.indexOf('@')-1)=='"') {
					StringTokenizer aLangTokenizer = new StringTokenizer(aValStr, "@");
					aValObj = new LanguageTaggedString (aLangTokenizer.nextToken().replace("\"", ""), aLangTokenizer.nextToken()); 
				} else {
					aValObj = aValStr;
				}
	
			}
			
			
				
			aFilterObj.append(aFieldName, mDB.getLDObjectBuilder().newLDObject().withProperty(aCompOp, aValObj).create());
		
			
		}
		return aFilterObj;
	}
	
	/**
	 * Any exception from the IRI constructor counts as "not a URI".
	 */
	private boolean isURI(String aStr) {
		try {
			new IRI(aStr);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private LDObject parseOrderBy(List<String> theOrderFileds) throws ParseException {
		LDObject aOrderObj = mDB.getLDObjectBuilder().newLDObject().create();
		for (String aOrderSpec : theOrderFileds) {
			// Each order parameter is "field,direction" inside one delimiter character at each
			// end. "[name,-1]" gives name -> -1. A direction that is not a number falls back to 1,
			// so "[name,desc]" also gives 1. A missing direction throws, and callers report that
			// as NoSuchMethodException.
			String aOrderStr = aOrderSpec.substring(1, aOrderSpec.length()-1);
			System.out.println("Parsing: " + aOrderStr);
			StringTokenizer aTokenizer = new StringTokenizer(aOrderStr, ",");
			String aFieldName = aTokenizer.nextToken();
			String aOrderMod = aTokenizer.nextToken();
			Number aNumOrderMod;
			try {
				aNumOrderMod = NumberFormat.getInstance().parse(aOrderMod);
			} catch (ParseException pe) {
				aNumOrderMod = 1;
			}		
			aOrderObj.append(aFieldName, aNumOrderMod);	
		}
		return aOrderObj;
	}


	/**
	 * The null check lets this run after shutDown.
	 */
	public void clearDB() throws CollectionsException {
		if (mDB!= null) {
			mDB.clear();
		}
	}


	/**
	 * Public entry point to the package-private constructor that takes a context map.
	 */
	public static GraphHandler newGraphHandler(String theDb,
            Map<String, String> theContext) {
		return new GraphHandler(theDb, theContext);
	}
	
	

}
