/*
 * Serves linked-data resources from a Stardog database as JSON strings. A catalog graph holds one
 * entry per stored resource. Each resource lives in its own named graph, whose IRI is the id of
 * its catalog entry. The catalog entry carries the resource's types and creator, and every read,
 * update, patch and delete first finds that entry and calls hasPermission before it touches the
 * object's graph. The public String methods check request input, hand off to the LDObject-level
 * methods, and turn their exceptions into AnnexError types. loadTriples and removeTriples take a
 * separate path: they fetch Turtle from a URL and write it through their own repository handler.
 */
package com.selrobex.annex.api.speaker;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.AnnexError.ErrorType;
import com.selrobex.annex.api.AnnexHandler;
import com.selrobex.annex.repository.RepositoryHandler;
import com.selrobex.annex.repository.StardogHandler;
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
import com.selrobex.jsonld.JsonLD;
import com.selrobex.jsonld.types.IRI;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.repository.Repository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

public final class SpeakerHandler implements AnnexHandler {

	/**
	 * DBMS client built from mDBAddress and mCredentials; every constructor uses it to open mDB.
	 */
	private DBMS mStardog;
	/**
	 * Database handle used by every method. It is also the lock object that serializes
	 * createNewObject, updateObject and patchObject. A successful shutDown sets it to null, and
	 * after that only clearDB checks for null.
	 */
	private DB mDB = null;
	/**
	 * Catalog collection opened on the METADATA_NS graph; it is the only place hasPermission reads
	 * types and creators from.
	 */
	private DBCollection mMetadataCollection;
    /**
     * Kept after construction so loadTriples and removeTriples can build their own repository
     * handler on the same server.
     */
    private StardogServerAddress mDBAddress;
    private StardogCredentials mCredentials;
	/**
	 * IRI of the named graph that holds the catalog entries.
	 */
	private final String METADATA_NS = "tag:collections:metadataGraph";
	
	public static enum UpdateResult {
		UPDATED,
		ID_MISSMATCH,
		NOT_UPDATED
	}
	
	/**
	 * Opens repository theDbRepo and uses the database's own namespace map as its context.
	 */
	public SpeakerHandler(String theDbProto,
						  String theDbHost,
						  String theDbUser,
						  String theDbPwd,
						  String theDbRepo) {
		this.mDBAddress = new StardogServerAddress(theDbProto, theDbHost);
		this.mCredentials = new StardogCredentials(theDbUser, theDbPwd);
		this.mStardog = new Stardog(this.mDBAddress, this.mCredentials);
		try {
			this.mDB = this.mStardog.getDB(theDbRepo);
			this.mDB.setContext(this.mDB.getNamespaces());
			this.mMetadataCollection = mDB
										.getGraphCollection(
												new IRI(METADATA_NS));
		} catch (Exception e) {
			// Throwables.propagate always throws, so a failed connection aborts construction
			// instead of leaving the fields unset.
			Throwables.propagate(e);
		}
	}
	
	/**
	 * theReasoningLevel must match a ReasoningType constant name exactly. A null, a different case
	 * or an unknown name falls back to NONE and raises no error, because the inner catch swallows
	 * the exception from valueOf.
	 */
	public SpeakerHandler(String theDbProto,
						  String theDbHost,
						  String theDbUser,
						  String theDbPwd,
						  String theDbRepo,
						  String theReasoningLevel) {
		this.mDBAddress = new StardogServerAddress(theDbProto, theDbHost);
		this.mCredentials = new StardogCredentials(theDbUser, theDbPwd);
		this.mStardog = new Stardog(this.mDBAddress, this.mCredentials);
		try {
			ReasoningType aReasoningType = ReasoningType.NONE;
			try{
				aReasoningType = ReasoningType.valueOf(theReasoningLevel);
			}catch(Exception e){}
			this.mDB = this.mStardog.getReasoningDB(theDbRepo, aReasoningType);
			this.mDB.setContext(this.mDB.getNamespaces());
			this.mMetadataCollection = mDB
										.getGraphCollection(
												new IRI(METADATA_NS));
		} catch (Exception e) {
			Throwables.propagate(e);
		}
	}

    /**
     * Default address and credentials serve only to build the client; the database comes from the
     * given connection. getDB sits outside the try, so its failures reach the caller directly.
     */
    public SpeakerHandler(DBConnection theConnection) {
        this.mDBAddress = StardogServerAddress.getDefault();
        this.mCredentials = StardogCredentials.getDefault();
        this.mStardog = new Stardog(this.mDBAddress, this.mCredentials);
        this.mDB = this.mStardog.getDB(theConnection);
        try {
            this.mDB.setContext(this.mDB.getNamespaces());
            this.mMetadataCollection = mDB
                                        .getGraphCollection(
                                                new IRI(METADATA_NS));
        } catch (CollectionsException e) {
            Throwables.propagate(e);
        }
    }

    public SpeakerHandler(Repository theRepo) throws CollectionsException {
        this(new StardogConnection(theRepo));
    }

    /**
     * Uses the caller's context map instead of the database namespaces, which the other
     * constructors install.
     */
    public SpeakerHandler(String theDb, Map<String, String> theContext) {
		this.mDBAddress = StardogServerAddress.getDefault();
		this.mCredentials = StardogCredentials.getDefault();
		this.mStardog = new Stardog(this.mDBAddress, this.mCredentials);
		try {
			this.mDB = this.mStardog.getDB(theDb);
			this.mDB.setContext(theContext);
			this.mMetadataCollection = this.mDB.getGraphCollection(new IRI(METADATA_NS));
		} catch (Exception e) {
			Throwables.propagate(e);
		}
	}

    /**
     * Replaces the context that the constructor installed, for all later reads and writes.
     */
    public void setContext(Map<String, String> theContext) {
        this.mDB.setContext(theContext);
    }

	/**
	 * mDB becomes null only if close succeeds. If close fails, the stack trace is printed and the
	 * handle is kept.
	 */
	public void shutDown() {
		try {
			this.mDB.close();
			this.mDB = null;
		} 
		catch (CollectionsException ce) {
			ce.printStackTrace();
		}
	}

	/**
	 * A missing object or a denied user gives null, not an error. This differs from getResource
	 * only in which errors carry a message: here BAD_REQUEST has none and SERVER_ERROR keeps the
	 * cause's message.
	 */
	public String getGenericResource(String theId,
            List<String> theFields, 
            String theUserId) throws AnnexError {
		try {
			if (theId != null) {
                LDObject aFoundObj = getLDObject(theId, theFields, theUserId);
                if (aFoundObj == null) {
                    return null;
                }else{
                    return aFoundObj.toString();
                }
                
			} 
		} catch (NoSuchMethodException nsme) {
			throw new AnnexError(ErrorType.BAD_REQUEST);
		} catch (CollectionsException ce) {
			throw new AnnexError(ce.getMessage(),
								 ErrorType.SERVER_ERROR);
		} 
		// Reached only when theId is null.
		throw new AnnexError(ErrorType.NOT_FOUND);
	}

	/**
	 * Returns "{}" on success. A null id, a missing catalog entry or a denied user all end in
	 * NOT_FOUND.
	 */
	public String deleteGenericResource(String theId, 
									   String theUserId) throws AnnexError {
		try {
			if (theId != null) {
				// First retrieve the object
				LDObject aObjRef = 
						mDB.getLDObjectBuilder()
						   .newLDObject()
					   	   .withId(new IRI(theId))
					   	   .create();
                LDObject aCatalogEntry = mMetadataCollection.findOne(aObjRef);
                // Short-circuit evaluation means the user id is parsed, and can throw BAD_REQUEST,
                // only when a catalog entry was found.
                if (aCatalogEntry != null && hasPermission(parseUri(theUserId), aCatalogEntry)) {
                    DBCollection aObjCollection = 
                    		this.mDB.getGraphCollection(aCatalogEntry.getId());
                    // The graph is dropped before the catalog entry is removed. If drop throws,
                    // the entry stays and the object can still be reached through the catalog.
                    aObjCollection.drop();
                    this.mMetadataCollection.remove(aCatalogEntry);
                    return "{}";
                }
			} 
		} catch (CollectionsException ce) {
			throw new AnnexError(ce.getMessage(),
					             ErrorType.SERVER_ERROR);
		}
		throw new AnnexError(ErrorType.NOT_FOUND);
	}
	
	/**
	 * Returns null for a missing or denied object. A field-list parse error becomes BAD_REQUEST
	 * with its message, and a storage error becomes SERVER_ERROR without one.
	 */
	public String getResource(String theId,
			                  List<String> theFields, 
			                  String theUserId) throws AnnexError {
		try {
			if (theId != null) {
				LDObject aFoundObj = getLDObject(theId, theFields, theUserId);
				if (aFoundObj == null) {
					return null;
				}else{
					return aFoundObj.toString();
				}
				
			} 
		} catch (NoSuchMethodException nsme) {
			throw new AnnexError(nsme.getMessage(),
					             ErrorType.BAD_REQUEST);
		} catch (CollectionsException ce) {
			throw new AnnexError(ErrorType.SERVER_ERROR);
		} 
		throw new AnnexError(ErrorType.NOT_FOUND);
	}
	    
    /**
     * theColName is an rdf:type IRI. The result is a JSON array string, "[]" when nothing matches
     * or the user may see nothing.
     */
    public String getCollection(String theColName, 
    							String theUserId,
    	                        int theLimit, 
    	                        int theOffset, 
    	                        List<String> theOrderFields,
    	                        List<String> theFields, 
    	                        List<String> theFilters) throws AnnexError {
    	JsonArray aJsonArray = new JsonArray();
    	try {
    		List<LDObject> aObjsFound = getListOfObjects(	theColName, 
    														theUserId, 
							    							theLimit, 
							    							theOffset, 
							    							theOrderFields, 
							    							theFields, 
							    							theFilters);
    		if (aObjsFound.size() > 0) {
    			for (LDObject aLDObject:aObjsFound) {
    				// Parsing each object back into a JSON element nests it in the array as an
    				// object instead of as a quoted string.
    				aJsonArray.add(new JsonParser().parse(aLDObject.toString()));
    			}
    		}
	    } catch (NoSuchMethodException nsme) {
	    	throw new AnnexError(nsme.getMessage(), AnnexError.ErrorType.BAD_REQUEST);
	    } catch (CollectionsException ce) {
	    	throw new AnnexError(ce.getMessage(), AnnexError.ErrorType.SERVER_ERROR);
	    } catch (AnnexError use) {
	    	throw use;
	    }
	    
	    return aJsonArray.toString();
    }

    /**
     * Only NoSuchMethodException is translated here. The AnnexError thrown by
     * getListOfObjectsUsingProperty already carries its type and passes through unchanged.
     */
    public String getCollectionUsing(String thePropUri,  
									String theUserId,
									int theLimit, 
									int theOffset, 
									List<String> theOrderFields,
									List<String> theFields, 
									List<String> theFilters) throws AnnexError {
		JsonArray aJsonArray = new JsonArray();
		try {
			List<LDObject> aObjsFound = getListOfObjectsUsingProperty(	thePropUri, 
					                                        			theUserId, 
					                                        			theLimit, 
					                                        			theOffset, 
					                                        			theOrderFields, 
					                                        			theFields, 
					                                        			theFilters);
			if (aObjsFound.size() > 0) {
				for (LDObject aLDObject:aObjsFound) {
					aJsonArray.add(new JsonParser().parse(aLDObject.toString()));
				}
			}
		} catch (NoSuchMethodException nsme) {
			throw new AnnexError(nsme.getMessage(), AnnexError.ErrorType.BAD_REQUEST);
		}
		
		return aJsonArray.toString();
    }

    /**
     * A substring test accepts any content type containing application/json, so "application/json;
     * charset=utf-8" passes. Any other type returns "{}" and stores nothing. A null theInputFormat
     * throws NullPointerException, which the last catch turns into SERVER_ERROR.
     */
    public String createResource(String theType, 
                                 String theInputFormat, 
                                 InputStream theBody, 
                                 String theUserId) throws AnnexError {
    	String theBodyStr;
    	try {
    		if (theBody.available() >= 0 && theInputFormat.contains("application/json")) {
    			theBodyStr = Http.streamToString(theBody, null);
    			LDObject aNewObj = createNewObject(theType, theBodyStr, theUserId);
    			return aNewObj.toString();
    		}else {
    			return "{}";
    		}
    	} catch (UnsupportedEncodingException uee) {
    		uee.printStackTrace();
    		throw new AnnexError(ErrorType.NOT_FOUND);
    	}catch(IOException ioe){
    		throw new AnnexError(ioe, ErrorType.SERVER_ERROR);
    	}catch(AnnexError ae){
    		throw ae;
    	}catch(Exception e){
    		e.printStackTrace();
    		throw new AnnexError(ErrorType.SERVER_ERROR);
    	}
    }

    /**
     * A non-JSON content type gives BAD_REQUEST. A null from updateObject (id mismatch, missing
     * catalog entry or denied user) gives NOT_FOUND. Other exceptions leave as unchecked
     * exceptions through Throwables.propagate.
     */
    public String updateResource(String theId, 
		                         String theUserId, 
		                         String theInputFormat, 
		                         InputStream theBody) throws AnnexError {
    	String aBodyStr;
    	try {
    		if (theBody.available() >= 0 && theInputFormat.contains("application/json")) {
	    		aBodyStr = Http.streamToString(theBody, null);
	    		LDObject anUpdatedObj = updateObject(theId, theUserId, aBodyStr);
	    		if (anUpdatedObj != null) {
	        		return anUpdatedObj.toString();
	        	}else{
	        		throw new AnnexError(ErrorType.NOT_FOUND);
	        	}
    		} 
    		throw new AnnexError(ErrorType.BAD_REQUEST);
    	} catch (UnsupportedEncodingException uee) {
			throw new AnnexError(ErrorType.NOT_FOUND);
		}catch(IOException ioe){
    		throw new AnnexError(ioe, ErrorType.SERVER_ERROR);
    	}catch(AnnexError ae){
    		throw ae;
    	}catch(Exception e){
       		Throwables.propagate(e);
    	}
    	return "{}";
    }

    /**
     * Returns "{}" on success and NOT_FOUND when patchObject refuses. An invalid collection IRI
     * makes patchObject throw URISyntaxException, which the generic catch turns into SERVER_ERROR.
     */
    public String patchResource(String theCollection, 
	                          String theId, 
	                          String theUserId, 
	                          String theInputFormat, 
	                          InputStream theBody) throws AnnexError {
    	String theBodyStr; 
    	try {
    		if (theBody.available() >= 0 && theInputFormat.contains("application/json")) {
    			theBodyStr = Http.streamToString(theBody, null);
    			if (!patchObject(theCollection, theId, theUserId, theBodyStr)) {
    				throw new AnnexError(ErrorType.NOT_FOUND);
    			}
    			return "{}";
    		}
    		throw new AnnexError(ErrorType.BAD_REQUEST);
    	} catch (UnsupportedEncodingException uee) {
			throw new AnnexError(ErrorType.NOT_FOUND);
		}catch(IOException ioe){
    		throw new AnnexError(ioe, ErrorType.SERVER_ERROR);
    	}catch(AnnexError ae){
    		throw ae;
    	}catch(Exception e){
    		throw new AnnexError(ErrorType.SERVER_ERROR);
    	}
    }

	/**
	 * Each map value becomes a JSON key and its map key becomes the value, so an entry k→v comes
	 * out as "v":"k". When two keys share a value, only the last one iterated survives.
	 */
	public String getNamespaces() throws AnnexError {
		try {
			JsonObject aJson = new JsonObject();
			Iterator<Entry<String, String>> aIterator = this.mDB.getNamespaces().entrySet().iterator();
			while (aIterator.hasNext()) {
				Entry<String, String> aNamespace = aIterator.next();
				aJson.addProperty(aNamespace.getValue(), aNamespace.getKey());
			}
			return aJson.toString();
		} catch (CollectionsException e) {
			throw new AnnexError(e.getMessage(), ErrorType.SERVER_ERROR);
		}
	}
	
	/**
	 * The field selection applies to the catalog lookup, not to the object that is returned. The
	 * returned value is whatever findOne with no query gives from the object's graph. Any
	 * field-parsing failure is rethrown as NoSuchMethodException, which callers map to
	 * BAD_REQUEST.
	 */
	public LDObject getLDObject(String theId,
					 			List<String> theFields, 
					 			String theUserId) 
						throws NoSuchMethodException,
							   AnnexError, 
							   CollectionsException {
		LDObject aQueryObj = this.mDB.getLDObjectBuilder()
									 .newLDObject()
									 .withId(parseUri(theId))
									 .create();
	    LDObject aFieldSelectObj = null;
		try{
			if (theFields != null && theFields.size() > 0) {
				aFieldSelectObj = parseFieldSelection(theFields);
			}
		} catch (Exception e) {
			throw new NoSuchMethodException("Attribute parsing error");
		}
		LDObject aFoundObj = this.mMetadataCollection.findOne(aQueryObj, aFieldSelectObj);
		if (aFoundObj != null && hasPermission(parseUri(theUserId), aFoundObj)) {
			DBCollection anObjGraph = this.mDB.getGraphCollection(aFoundObj.getId());
			return anObjGraph.findOne();
		}
		return null;
	}
	
	/**
	 * Limit, offset and sort apply to catalog entries of type theType; filter and field selection
	 * apply inside each object's graph. Permission and filter checks run after paging, so a page
	 * can hold fewer than theLimit objects. For example, limit 10 with 4 denied entries yields at
	 * most 6. Exceptions other than AnnexError are wrapped in CollectionsException.
	 */
	public List<LDObject> getListOfObjects (String theType, 
								  String theUserId,
			                      int theLimit, 
			                      int theOffset, 
			                      List<String> theOrder, 
			                      List<String> theFields, 
			                      List<String> theFilters) 
			throws NoSuchMethodException,
			AnnexError, 
			CollectionsException {
		
		// Parse user id
		IRI aUserId = parseUri(theUserId);
		
		// Now parse all query parameters
		LDObject aFieldSelectObj = null, aFilterObj = null, aOrderObj = null;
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
		
		// Execute query
		DBCursor aObjCursor = null;
		List<LDObject> aObjsFound = Lists.newArrayList();
		try {
			// An id-less stub with only a type acts as the catalog query, matching entries of that
			// rdf:type.
			LDObject aTypeFilter = 
					this.mDB.getLDObjectBuilder()
						           .newLDObject()
						           .withType(parseUri(theType))
						           .create();
			aObjCursor = this.mMetadataCollection
								.find(aTypeFilter)
								.limit(theLimit)
								.skip(theOffset)
								.sort(aOrderObj);
			while (aObjCursor.hasNext()) {
				LDObject aCatalogEntry = aObjCursor.next();
				if (hasPermission(aUserId, aCatalogEntry)) {
					DBCollection aObjCollection = 
							this.mDB.getGraphCollection(aCatalogEntry.getId());
					// Both arguments are null when no filters or fields were given.
					LDObject aFoundObj = aObjCollection.findOne(aFilterObj, aFieldSelectObj);
					if (aFoundObj != null) {
						aObjsFound.add(aFoundObj);
					}
				}
			}
		} catch (AnnexError ae) {
			throw ae;
		} catch (Exception e) { 
			throw new CollectionsException(e);
		} finally {
			try {
				if (aObjCursor != null){
					// The cursor is closed in finally so the catalog query is released even when a
					// permission or storage call throws.
					aObjCursor.close();
					aObjCursor = null;
				}
			} catch(IOException ioe) {
				Throwables.propagate(ioe);
			}
		}
		
		return aObjsFound;
	
	}
	
	/**
	 * thePropertyUri is checked with parseUri but then used as the raw string key of the query.
	 * The catalog is scanned with an empty query, and the field selection is applied to the
	 * catalog entries. Each permitted object graph is then queried with the property key plus the
	 * filter entries. Every failure after parsing becomes a SERVER_ERROR AnnexError.
	 */
	public List<LDObject> getListOfObjectsUsingProperty(String thePropertyUri, 
                  								  String theUserId,
                  								  int theLimit, 
                  								  int theOffset, 
                  								  List<String> theOrder, 
                  								  List<String> theFields, 
                  								  List<String> theFilters) 
          throws NoSuchMethodException, AnnexError {
		
		// Validate property uri and parse user id
		parseUri(thePropertyUri);
		IRI aUserId = parseUri(theUserId);
		
		// Parse all query parameters
		LDObject aFieldSelectObj = null, aFilterObj = null, aOrderObj = null;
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
		
		// Execute query
		DBCursor aObjCursor = null;
		List<LDObject> aObjsFound = Lists.newArrayList();
		try {
			LDObject aPropertyQuery = 
					this.mDB.getLDObjectBuilder()
						           .newLDObject()
						           .create();
			aPropertyQuery.put(thePropertyUri, null);
			
			if (aFilterObj != null) {
				for (Map.Entry<String, Object> anEntry : aFilterObj.getProperties().entrySet()) {
					// Filter entries never overwrite the property key, and they only add keys not
					// already present.
					if (!aPropertyQuery.containsKey(anEntry.getKey())) {
						aPropertyQuery.append(anEntry.getKey(), anEntry.getValue());
					}
				}
			}
			
			// An empty query object matches every catalog entry, so paging and sorting cover the
			// whole catalog.
			aObjCursor = this.mMetadataCollection
								.find(this.mDB.getLDObjectBuilder()
										.newLDObject().create(),
									  aFieldSelectObj)
								.limit(theLimit)
								.skip(theOffset)
								.sort(aOrderObj);
			while (aObjCursor.hasNext()) {
				LDObject aCatalogEntry = aObjCursor.next();
				if (hasPermission(aUserId, aCatalogEntry)) {
					DBCollection aObjCollection = 
							this.mDB.getGraphCollection(aCatalogEntry.getId());
					LDObject aFoundObj = aObjCollection.findOne(aPropertyQuery);
					if (aFoundObj != null) {
						aObjsFound.add(aFoundObj);
					}
				}
			}
		} catch (Exception e) { 
			throw new AnnexError(e, ErrorType.SERVER_ERROR);
		} finally {
			try {
				if (aObjCursor != null){
					aObjCursor.close();
					aObjCursor = null;
				}
			} catch(IOException ioe) {
				Throwables.propagate(ioe);
			}
		}
		
		return aObjsFound;
	
	}

	/**
	 * Parses the body with the database's builder. A null or empty theType means no type is added.
	 * The user id must pass parseUri, so a one-character id is rejected.
	 */
	public LDObject createNewObject(String theType, 
										    String theObjSerialization,
										    String theUserId) throws AnnexError, CollectionsException{
		
		LDObject aNewObj = this.mDB.getLDObjectBuilder().fromString(theObjSerialization);
		IRI aUserId = parseUri(theUserId),
		    aType;
		if (theType != null && theType.length() > 0) {
			aType = parseUri(theType);
		}else{
			aType = null;
		}
		
		return this.createNewObject(aType, aNewObj, aUserId);
		
	}
	
	/**
	 * Builds a catalog entry alongside the object, saves the entry, then stores the object in a
	 * graph named by the entry's id. Setting the object's id to that same id keeps catalog id,
	 * graph IRI and object id equal.
	 */
	public LDObject createNewObject(final IRI theType, 
										    final LDObject theLDObject, 
										    final IRI theUserId) throws AnnexError, CollectionsException{
		synchronized(this.mDB){
			LDObject aCatalogEntry = this.mDB.getLDObjectBuilder().newLDObject().create();
			
			if (theLDObject.getId() != null) {
				aCatalogEntry.setId(theLDObject.getId());
			}
			// A creator already in the body is kept, and only its id goes into the catalog.
			// Otherwise the requesting user becomes the creator in both records, which is what
			// hasPermission later compares against.
			if (theLDObject.containsProperty(":resourceCreator")) {
				JsonLD resourceCreatorObj = theLDObject.getPropertyAsJsonLD(":resourceCreator");
				resourceCreatorObj.setContextMap(this.mDB.getLDObjectBuilder().create().getContextMap());
				aCatalogEntry.append(":resourceCreator", theLDObject.getPropertyAsJsonLD(":resourceCreator").getId());
			}else{
				aCatalogEntry.append(":resourceCreator", this.mDB.getLDObjectBuilder().newLDObject().withId(theUserId).create());
				theLDObject.append(":resourceCreator", this.mDB.getLDObjectBuilder().newLDObject().withId(theUserId).create());
			}
			// Without theType the catalog entry gets no types at all, so it can never be a
			// PublicResource and only its creator can reach it.
			if (theType != null) {
				// The type comes from a builder stub rather than from theType directly, so both
				// records get the value in the form the builder stores.
				LDObject aStub = this.mDB.getLDObjectBuilder().newLDObject().withType(theType).create();
				aCatalogEntry.addType(aStub.getType().get(0));
				theLDObject.addType(aStub.getType().get(0));
				// Copies all of the object's types, including the one just added, so the catalog
				// entry can match type queries in getListOfObjects.
				for(IRI aType:theLDObject.getType()){
					aCatalogEntry.addType(aType);
				}
				
			}
			
			this.mMetadataCollection.save(aCatalogEntry);
			DBCollection aObjCollection = this.mDB.getGraphCollection(aCatalogEntry.getId());
			theLDObject.setId(aCatalogEntry.getId());
			aObjCollection.save(theLDObject);
		}
		return theLDObject;
	}
	
	// Replaces the stored graph of the object with the given serialization if the ids match
	public LDObject updateObject(final String theId, 
								final String theUserId,
			                    final String theObjSerialization) throws AnnexError, 
			                    CollectionsException {
		synchronized(this.mDB){
			 LDObject aChangesObj = this.mDB.getLDObjectBuilder().fromString(theObjSerialization);
			 LDObject anIDcheck = this.mDB.getLDObjectBuilder().newLDObject().withId(new IRI(theId)).create();
			 
			 if (aChangesObj != null) {
				 
				 // A body without an id makes getId() null here. The resulting exception leaves
				 // updateResource as an unchecked exception, not as an AnnexError.
				 if( ! aChangesObj.getId().equals(anIDcheck.getId())){
					 return null;
				 }
				 // The creator is filled in before the permission check, but the check reads the
				 // stored catalog entry, not this body.
				 if( ! aChangesObj.containsProperty(":resourceCreator")){
					 aChangesObj.setProperty(":resourceCreator", 
							 				this.mDB.getLDObjectBuilder()
													  .newLDObject()
													  .withId(parseUri(theUserId)).create());
				 }
				 LDObject aCatalogEntry = this.mMetadataCollection.findOne(anIDcheck);
				 if (aCatalogEntry != null && hasPermission(parseUri(theUserId), aCatalogEntry)) {
					 // After the id check the body's id equals theId, so this is the object's own
					 // graph. Drop followed by create replaces every stored triple.
					 DBCollection anObjectCollection = this.mDB.getGraphCollection(aChangesObj.getId());
					 anObjectCollection.drop();
					 anObjectCollection = this.mDB.createGraphCollection(aChangesObj.getId());
					 anObjectCollection.save(aChangesObj);
					 return aChangesObj;
				 }
			 }
			 return null;
		}    
	}

	// Patches the object if the user may change it, as for update
	public boolean patchObject(final String theColName, 
			                 final String theId,
			                 final String theUserId,
			                 final String theChangesSerialization) throws URISyntaxException, CollectionsException, AnnexError {
		synchronized(this.mDB) {
			IRI aRdfType;
			try {
				// theColName is an rdf:type IRI. The object must exist in that typed collection
				// and also have a catalog entry before any change is applied.
				aRdfType = new IRI(theColName);
			} catch (Exception e) {
				throw new URISyntaxException(e.getMessage(), e.getCause().getMessage());
			}
			
			DBCollection aCol = this.mDB.getCollection(aRdfType);
			LDObject aObjRef = 
							aCol.findOne(this.mDB.getLDObjectBuilder()
										 	   	 .newLDObject()
										 	   	 .withId(new IRI(theId))
										 	   	 .create());
			LDObject aCatalogEntry = this.mMetadataCollection.findOne(this.mDB.getLDObjectBuilder().newLDObject().withId(new IRI(theId)).create());
			if (aObjRef != null && aCatalogEntry != null && hasPermission(parseUri(theUserId), aCatalogEntry)) {
				System.out.println(theChangesSerialization);
				LDObject aChangesObj = this.mDB.getLDObjectBuilder().fromString(theChangesSerialization);
				// The changes go to the object's own graph; its catalog entry stays as it is.
				this.mDB.getGraphCollection(aCatalogEntry.getId()).update(aObjRef, aChangesObj);
				return true;
			} else {
				return false;
			}
		}
	}


	/**
	 * Returns true once the statements are inserted, and false only when the response has no
	 * entity. A decoding error gives BAD_REQUEST; every other failure gives SERVER_ERROR with the
	 * cause's message.
	 */
	public boolean loadTriples(String theUrl) throws AnnexError {
		boolean bLoaded = false;
		// The client and the repository handler are shut down on every path.
		HttpClient aHttpClient = new DefaultHttpClient();
		try {
			String decodedUrl = URLDecoder.decode(theUrl, "utf-8");
			HttpGet httpGet = new HttpGet(decodedUrl);
			HttpResponse aResponse = aHttpClient.execute(httpGet);
			HttpEntity aRespEntity = aResponse.getEntity();
			if (aRespEntity != null) {
				// The body is read through the unzipping helper and parsed as Turtle with an empty
				// base IRI.
				Model aModel = Rio.parse(Http.getUnzippedStream(aRespEntity), "", RDFFormat.TURTLE, new Resource[0]);
				// Writes to the repository at mDBAddress plus "/speaker" with the stored
				// credentials, not through mDB.
				RepositoryHandler aRepoHandler = 
						StardogHandler.builder(this.mDBAddress.toString() + "/speaker", 
								               this.mCredentials.getUsername(), 
								               this.mCredentials.getPassword())
						.build();
				try {
					aRepoHandler.insertStatements(aModel);
				} finally {
					aRepoHandler.shutDown();
				}
				bLoaded = true;
			}
		} catch (UnsupportedEncodingException uee) {
			throw new AnnexError(uee.getMessage(), ErrorType.BAD_REQUEST);
			
		} catch (Exception e) {
			throw new AnnexError(e.getMessage(), ErrorType.SERVER_ERROR);
		} finally {
			aHttpClient.getConnectionManager().shutdown();
		}
		
		return bLoaded;
	}

	/**
	 * Mirrors loadTriples but deletes the fetched statements. It returns false only when the
	 * response has no entity.
	 */
	public boolean removeTriples(String theUrl) throws AnnexError {
		boolean bRemoved = false;
		// The client and the repository handler are shut down on every path.
		HttpClient aHttpClient = new DefaultHttpClient();
		try {
			String decodedUrl = URLDecoder.decode(theUrl, "utf-8");
			HttpGet httpGet = new HttpGet(decodedUrl);
			HttpResponse aResponse = aHttpClient.execute(httpGet);
			HttpEntity aRespEntity = aResponse.getEntity();
			if (aRespEntity != null) {
				Model aModel = Rio.parse(Http.getUnzippedStream(aRespEntity), "", RDFFormat.TURTLE, new Resource[0]);
				RepositoryHandler aRepoHandler = 
						StardogHandler.builder(this.mDBAddress.toString() + "/speaker", 
											   this.mCredentials.getUsername(), 
											   this.mCredentials.getPassword())
						.build();
				try {
					aRepoHandler.removeStatements(aModel);
				} finally {
					aRepoHandler.shutDown();
				}
				bRemoved = true;
			}
		} catch (UnsupportedEncodingException uee) {
			throw new AnnexError(uee.getMessage(), ErrorType.BAD_REQUEST);
			
		} catch (Exception e) {
			throw new AnnexError(e.getMessage(), ErrorType.SERVER_ERROR);
		} finally {
			aHttpClient.getConnectionManager().shutdown();
		}
		
		return bRemoved;
	}

	// Public resources are accessible to everyone, others only to their creator
	private boolean hasPermission(IRI theUserId, LDObject aResource) {
		// Grants access when the resource's types include :PublicResource, or when its compacted
		// creator id equals theUserId. The PublicResource IRI comes from a builder stub so it has
		// the same form as the stored types.
		List<IRI> types = aResource.getType();
		LDObject aTypeStub = this.mDB.getLDObjectBuilder()
		   							 .newLDObject()
		   							 .withType(new IRI(":PublicResource"))
		   							 .create();
		
		JsonLD creatorObj = aResource.getPropertyAsJsonLD(":resourceCreator");
		creatorObj.setContextMap(aResource.getContextMap());
		// The creator id is compacted with the resource's own context, so theUserId must be in
		// that same compact form to match.
		IRI resourceCreator = creatorObj.getId().compact(aResource.getContextMap());
		return types.contains(aTypeStub.getType().get(0))
				|| resourceCreator.equals(theUserId);
			
	}

	/**
	 * Strings shorter than two characters (null, "" or "a") get BAD_REQUEST without an IRI being
	 * attempted. Longer strings that the IRI constructor rejects get BAD_REQUEST with its message.
	 */
	private IRI parseUri(String theUriStr) throws AnnexError {
		if (theUriStr != null && theUriStr.length() > 1) {
			try{
				return new IRI(theUriStr);
			}catch(Exception e){
				throw new AnnexError(e.getMessage(), ErrorType.BAD_REQUEST);
			}
		} else {
			throw new AnnexError("URI invalid - string must not be empty.", ErrorType.BAD_REQUEST);
		}
	}

	/**
	 * A null name gives the database's default collection. An invalid IRI here is a SERVER_ERROR,
	 * not the BAD_REQUEST that parseUri uses.
	 */
	private DBCollection parseCollection(String theCollection) throws AnnexError, CollectionsException {
		DBCollection aCol;
		if (theCollection != null) {
			IRI aRdfType;
			try{
				aRdfType = new IRI(theCollection);
			}catch(Exception e){
				throw new AnnexError(e.getMessage(), ErrorType.SERVER_ERROR);
			}
			aCol = this.mDB.getCollection(aRdfType);
		} else {
			aCol = this.mDB.getCollection();
		}
		return aCol;
	}

	/**
	 * Strips each parameter's first and last character, then splits the rest on commas, mapping
	 * each name to 1. For example, "[name,age]" becomes {name:1, age:1}. StringTokenizer skips
	 * empty tokens, so "[a,,b]" gives a and b. A parameter shorter than two characters throws, and
	 * callers turn that into NoSuchMethodException.
	 */
	private LDObject parseFieldSelection(List<String> theFields){
		LDObject aFilterObj = this.mDB.getLDObjectBuilder().newLDObject().create();
		for (String aFieldParam : theFields) {
			String aFieldStr = aFieldParam.substring(1, aFieldParam.length() - 1);
			StringTokenizer aTokenizer = new StringTokenizer(aFieldStr, ",");
			while (aTokenizer.hasMoreTokens()) {
				String aFieldName = aTokenizer.nextToken();
				aFilterObj.append(aFieldName, 1);
			}
		}
		return aFilterObj;
	}
	
	/**
	 * Each filter is "[field|op|value]" and becomes field → {op: value}. Fewer than three tokens
	 * throws NoSuchElementException, which callers catch; extra tokens are ignored.
	 */
	private LDObject parseFilter(List<String> theFilters) 
	throws ParseException{
		LDObject aFilterObj
		     = this.mDB.getLDObjectBuilder().newLDObject().create();
		for (String aFilter : theFilters) {
			String aFilterStr = aFilter.substring(1, aFilter.length() - 1);
			System.out.println("Parsing: " + aFilterStr);
			StringTokenizer aTokenizer = new StringTokenizer(aFilterStr, "|");
			String aFieldName = aTokenizer.nextToken();
			String aCompOp = aTokenizer.nextToken();
			String aValStr = aTokenizer.nextToken();
			Object  aValObj = null;
			try {
				// NumberFormat uses the default locale and parses a leading numeric prefix: "30"
				// gives a Long 30, "2.5" a Double, and "12abc" gives 12.
				aValObj = NumberFormat.getInstance().parse(aValStr);
			} catch (ParseException pe) {
				// Does not parse as a number; perhaps a URI?
				if (isURI(aValStr)) {
					// A non-numeric value that the IRI constructor accepts becomes a reference
					// object with that id. Anything else stays a plain string.
					aValObj = this.mDB.getLDObjectBuilder()
									  .newLDObject()
									  .withId(new IRI(aValStr))
									  .create();
				} else {
					aValObj = aValStr;
				}
			}	
			aFilterObj.append(aFieldName, this.mDB.getLDObjectBuilder()
				 								 .newLDObject()
				 								 .withProperty(aCompOp, aValObj)
				 								 .create());
		}
		return aFilterObj;
	}
	
	/**
	 * True exactly when the IRI constructor does not throw.
	 */
	private boolean isURI (String aStr) {
		try {
			new IRI(aStr);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each spec is "[field,direction]". A numeric direction is used as it is, and anything else
	 * becomes 1. For example, "[name,-1]" gives name:-1 and "[name,desc]" gives name:1. A spec
	 * with only one token throws NoSuchElementException.
	 */
	private LDObject parseOrderBy(List<String> theOrderFileds) 
			throws ParseException{
		LDObject aOrderObj
		       = this.mDB.getLDObjectBuilder().newLDObject().create();
		for (String aOrderSpec : theOrderFileds) {
			String aOrderStr = aOrderSpec.substring(1, aOrderSpec.length() - 1);
			System.out.println("Parsing: " + aOrderStr);
			StringTokenizer aTokenizer = new StringTokenizer(aOrderStr, ",");
			String aFieldName = aTokenizer.nextToken();
			String aOrderMod = aTokenizer.nextToken();
			Number aNumOrderMod;
			try {
				aNumOrderMod = NumberFormat.getInstance().parse(aOrderMod);
			}catch (ParseException pe) {
				aNumOrderMod = 1;
			}
			aOrderObj.append(aFieldName, aNumOrderMod);
			
		}
		return aOrderObj;
	}

    // Removes all data from the database
    public void clearDB() throws CollectionsException {
        // Does nothing after a successful shutDown, because that sets mDB to null.
        if (this.mDB != null) {
            this.mDB.clear();
        }
    }
}
