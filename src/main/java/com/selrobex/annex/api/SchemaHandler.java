/*
 * Answers schema questions about an RDF store as JSON strings: a class hierarchy, a property
 * hierarchy, and the direct superclasses of one class. Each query goes through a
 * QueryTuplesStrategy, which either asks the repository handler for SPARQL JSON results or sends
 * an HTTP GET to a SPARQL endpoint, and the returned text is parsed with Gson. A tree request
 * pairs a hierarchy query with a per-type count query. buildJSONTree turns the result rows into a
 * parent-to-children map and gathers labels into the shared mLabelsMap, and buildNodeTree walks
 * that map from a root type to make nested nodes. The label map is reset and filled under the
 * instance lock, one tree at a time.
 */
package com.selrobex.annex.api;

import com.selrobex.annex.repository.BaseRepositoryHandler;
import com.selrobex.annex.repository.RepositoryHandler;
import com.selrobex.annex.repository.StardogHandler;
import com.selrobex.annex.utils.Http;
import com.selrobex.annex.utils.StardogUtils;
import com.selrobex.collections.stardog.StardogCredentials;
import com.selrobex.collections.stardog.StardogServerAddress;
import com.selrobex.common.openrdf.util.OWL2;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sparql.SPARQLRepository;

public final class SchemaHandler implements AnnexHandler {
	
	/**
	 * Also supplies the prefix mapping used by getSuperClasses, even when queries themselves go
	 * over HTTP; shutDown releases it.
	 */
	private final RepositoryHandler mDBHandler;
	
	/**
	 * Root of the class tree. Like the other TOP_ values, it is also a key in mLabelsMap so the
	 * root node gets a readable label.
	 */
	final String TOP_CLASS = OWL2.THING.toString();
	
	final String TOP_CLASS_LABEL = "Thing";
	
	/**
	 * The object and datatype property roots are only seeded as labels; the property tree itself
	 * is rooted at TOP_PROPERTY.
	 */
	final String TOP_OBJECT_PROPERTY = OWL2.TOP_OBJECT_PROPERTY.toString();
	
	final String TOP_OBJECT_PROPERTY_LABEL = "Top Object Property";
	
	final String TOP_DATATYPE_PROPERTY = OWL2.TOP_DATA_PROPERTY.toString();
	
	final String TOP_DATATYPE_PROPERTY_LABEL = "Top Datatype Property";
	
	final String TOP_PROPERTY = RDF.PROPERTY.toString();
	
	final String TOP_PROPERTY_LABEL = "Property";
	
	/**
	 * Maps a type URI to a seeded JsonPrimitive label or to a JsonArray of label entries gathered
	 * from query rows; after construction it is written only inside the synchronized
	 * buildJSONTree.
	 */
	final Map<String, JsonElement> mLabelsMap = Maps.newHashMap();
	
	final QueryTuplesStrategy mQueryStrategy;

	
	public SchemaHandler(final StardogServerAddress theServerAddr, final StardogCredentials theCredentials,
	                     final String theRepo) {
		// The store location is the server address and the repository name joined by a slash, so
		// address "A" and repository "db" give "A/db".
		mDBHandler = StardogHandler.builder(theServerAddr.toString() + "/" + theRepo, theCredentials.getUsername(),
		                                    theCredentials.getPassword())
		                           .build();
		mQueryStrategy = new RepositoryHandlerStrategy();
		initLabels();
	}
	
	public SchemaHandler(final StardogServerAddress theServerAddr, final StardogCredentials theCredentials,
	                     final String theRepo, final String theReasoningLevel) {
		// Same as above, but the reasoning level text is first turned into a reasoning type by
		// StardogUtils.
		mDBHandler = StardogHandler.builder(theServerAddr.toString() + "/" + theRepo, theCredentials.getUsername(),
		                                    theCredentials.getPassword())
		                           .reasoning(StardogUtils.toReasoningType(theReasoningLevel))
		                           .build();
		mQueryStrategy = new RepositoryHandlerStrategy();
		initLabels();
	}
	
	/**
	 * Reachable only through newSchemaHandler; wraps any openrdf Repository and sends queries
	 * through it.
	 */
	private SchemaHandler(final Repository theRepository) {
                mDBHandler = new BaseRepositoryHandler(theRepository);
                mQueryStrategy = new RepositoryHandlerStrategy();
        initLabels();
	}
	
	public SchemaHandler(final String theSparqlEndpointUrl) {
		mDBHandler = new BaseRepositoryHandler(new SPARQLRepository(theSparqlEndpointUrl));
		// Tree and superclass queries go straight to the endpoint over HTTP; the SPARQLRepository
		// wrapper is kept for the prefix mapping and shutDown.
		mQueryStrategy = new HttpReqStrategy(theSparqlEndpointUrl);
		initLabels();
	}


    @SuppressWarnings({"ObjectEquality"})
	public String getClassTreeInfo()
			throws AnnexError {
		final String aSparqlQuery = Queries.CLASS_INFO;
		
		try {
			final String aJsonStr =
					mQueryStrategy.queryTuples(aSparqlQuery);
			final JsonObject aGsonResult = new JsonParser().parse(aJsonStr).getAsJsonObject();

			// The count query runs as an argument, so it finishes before the tree is built; a
			// failure there ends in the same SERVER_ERROR.
			final JsonObject jsonClassTree = buildJSONTree(aGsonResult, TOP_CLASS,
			                                               getCountsFor(Queries.CLASS_TYPE_COUNT));

			final JsonObject aJSONWrapper = new JsonObject();
			aJSONWrapper.add("classTree", jsonClassTree);

			return aJSONWrapper.toString();
		}
		catch (final Exception e) {
			e.printStackTrace();
			throw new AnnexError(AnnexError.ErrorType.SERVER_ERROR);
		}
	}
	
	@SuppressWarnings({"ObjectEquality"})
	public String getPropertyTreeInfo()
			throws AnnexError {
		final String aSparqlQuery = Queries.PROPERTY_INFO;
		
		try {
			final String aJsonStr = mQueryStrategy.queryTuples(aSparqlQuery);
			final JsonObject aGsonResult = new JsonParser().parse(aJsonStr).getAsJsonObject();
			
			final JsonObject aPropertyTree = buildJSONTree(aGsonResult, TOP_PROPERTY,
			                                               getCountsFor(Queries.PROPERTY_TYPE_COUNT));

			
			final JsonObject aJSONWrapper = new JsonObject();
			aJSONWrapper.add("propertyTree", aPropertyTree);

			return aJSONWrapper.toString();
		}
		catch (Exception e) {
			e.printStackTrace();
            throw new AnnexError(AnnexError.ErrorType.SERVER_ERROR);
		}
	}
	
	public String getSuperClasses(final String theClassUri)
			throws AnnexError {
		try {
			final PrefixMapping nsMap = mDBHandler.getPrefixMapping();
			// The argument may be a prefixed name; the store's prefix mapping expands it to a full
			// URI for the query.
			final String aClassUri = nsMap.uri(theClassUri);
			// the URI is placed inside <...> of the query, so characters that could break out of it are refused
			if (aClassUri != null && !aClassUri.matches("[^<>\"{}|^`\\\\\\s]*")) {
				throw new IllegalArgumentException("Invalid class URI: " + theClassUri);
			}
			// The expanded URI fills the single %s of SUPERCLASSES.
			final String aSparqlQuery = String.format(Queries.SUPERCLASSES, aClassUri);
			final String aJsonStr = mQueryStrategy.queryTuples(aSparqlQuery);

			final JsonObject aGsonResult = new JsonParser().parse(aJsonStr).getAsJsonObject();

			// The response echoes the caller's original form of the class, not the expanded URI.
			final JsonObject aParentsJsonResp = buildApiJSON(theClassUri, aGsonResult);
			return aParentsJsonResp.toString();
		}
		catch (Exception e) {
			// Unlike the tree methods, the cause is kept; a rejected URI also ends up here as a
			// SERVER_ERROR.
			throw new AnnexError(e, AnnexError.ErrorType.SERVER_ERROR);
		}
	}

    /**
     * Builds {"class": given name, "superclasses": [URI, ...]}. If there are no results or
     * bindings, the array is empty, and rows without a superclass binding are skipped.
     */
    private JsonObject buildApiJSON(final String theClassUri, final JsonObject aGsonResult) {
        final JsonObject aJsonResp = new JsonObject();
        aJsonResp.addProperty("class", theClassUri);
        final JsonArray aSuperClassArr = new JsonArray();
        if (aGsonResult.has("results")
                && aGsonResult.getAsJsonObject("results").has("bindings")) {
            final JsonArray aBindings = aGsonResult.getAsJsonObject("results").getAsJsonArray("bindings");
            for (final JsonElement aJsonEl : aBindings) {
                final JsonObject aBinding = aJsonEl.getAsJsonObject();
                if (aBinding.getAsJsonObject("superclass") != null) {
                    final String aType = aBinding.getAsJsonObject("superclass")
                            .getAsJsonPrimitive("value").getAsString();
                    aSuperClassArr.add(new JsonPrimitive(aType));

                }
            }
        }
        aJsonResp.add("superclasses", aSuperClassArr);
        return aJsonResp;
    }

    /**
     * Returns type URI to count, for example ("ex:A", 3) when three resources are typed ex:A. Rows
     * without a type binding are skipped, and a result with no bindings gives an empty map.
     */
    private Map<String, Integer> getCountsFor(final String theQuery) {
		final ImmutableMap.Builder<String, Integer> aMapBuilder = ImmutableMap.builder();
		try {
			final String aRawJson = mQueryStrategy.queryTuples(theQuery);
			final JsonObject aGsonObject = new JsonParser().parse(aRawJson).getAsJsonObject();

			if (aGsonObject.has("results")
					&& aGsonObject.getAsJsonObject("results").has("bindings")) {
				final JsonArray aBindings = aGsonObject.getAsJsonObject("results").getAsJsonArray("bindings");
				for (final JsonElement aJsonEl : aBindings) {
					final JsonObject aBinding = aJsonEl.getAsJsonObject();
					if (aBinding.getAsJsonObject("type") != null) {
						final String aType = aBinding.getAsJsonObject("type")
						                             .getAsJsonPrimitive("value").getAsString();
						final int aCount = aBinding.getAsJsonObject("count")
						                           .getAsJsonPrimitive("value").getAsInt();
						// GROUP BY yields one row per type; a repeated key would make build()
						// throw.
						aMapBuilder.put(aType, aCount);
					}
				}
			}
		}
		catch (Exception e) {
			// Unchecked exceptions are rethrown as they are and checked ones are wrapped in
			// RuntimeException, so the return below is reached only on success.
			Throwables.propagate(e);
		}
		return aMapBuilder.build();
	}


	@SuppressWarnings({"ObjectEquality"})
	private synchronized JsonObject buildJSONTree(final JsonObject theRawJsonRes, final String theTopType,
	                                  final Map<String, Integer> theTypesCount) {
		// Each tree starts from the root labels alone, one tree at a time.
		mLabelsMap.clear();
		// mLabelsMap is cleared and reseeded here before rows are read, so labels from an earlier
		// tree do not leak in.
		initLabels();
		final Map<String, Set<String>> aTypesMap = Maps.newHashMap();
		final Set<String> aTopSubtypes = Sets.newHashSet();
		// Counts how many rows placed each type under a parent; used to drop a later parentless
		// row once a real parent is known.
		final Map<String, Integer> noOfParents = Maps.newHashMap();

		aTypesMap.put(theTopType, aTopSubtypes);

		if (theRawJsonRes.has("results")
		    && theRawJsonRes.getAsJsonObject("results").has("bindings")) {
			final JsonArray aBindings = theRawJsonRes.getAsJsonObject("results").getAsJsonArray("bindings");
			for (final JsonElement aGsonEl : aBindings) {
				final JsonObject aResultObj = aGsonEl.getAsJsonObject();
				final String aType = aResultObj.getAsJsonObject("type").getAsJsonPrimitive("value").getAsString();
				String aTypeLbl = "";
				String aTypeLblLang = null;

				// Rows for the root itself are ignored, so the root keeps its seeded label and is
				// never its own child.
				if (!aType.equals(theTopType)) {
					final String aSupertype;
					if (aResultObj.has("supertype")) {
						aSupertype = aResultObj.getAsJsonObject("supertype")
						                       .getAsJsonPrimitive("value").getAsString();
					}
					else {
						// A type with no supertype binding hangs from the root.
						aSupertype = theTopType;
					}

					// Order example: rows (A, supertype B) then (A, none). The second row finds A
					// already counted once, so it is skipped and A stays only under B. In the
					// reverse order, A first goes under the root, then the removal below moves it
					// to B.
					if (aSupertype.equals(theTopType) && noOfParents.containsKey(aType)) {
						if (noOfParents.get(aType) > 0) {
							continue;
						}
					}

					// A row without a label still adds an entry: an empty string. One label
					// repeated across rows for different supertypes is added once per row.
					if (aResultObj.has("label")) {
						aTypeLbl =
								aResultObj.getAsJsonObject("label").getAsJsonPrimitive("value").getAsString();

						if (aResultObj.getAsJsonObject("label").has("xml:lang")) {
							aTypeLblLang = aResultObj.getAsJsonObject("label").getAsJsonPrimitive("xml:lang").getAsString();
						}
					}

					final JsonElement aLblSelection;
					// A language-tagged label becomes {"@value", "@language"}; an untagged one
					// stays a plain string.
					if (aTypeLblLang != null) {
						aLblSelection = new JsonObject();
						((JsonObject) aLblSelection).addProperty("@value", aTypeLbl);
						((JsonObject) aLblSelection).addProperty("@language", aTypeLblLang);
					}
					else {
						aLblSelection = new JsonPrimitive(aTypeLbl);
					}

					// The first entry for a type wraps any existing value in an array; for
					// example, a seeded "Top Object Property" string becomes ["Top Object
					// Property", row label].
					if (mLabelsMap.containsKey(aType) && mLabelsMap.get(aType) instanceof JsonArray) {
						((JsonArray) mLabelsMap.get(aType)).add(aLblSelection);
					} else {
						final JsonArray arrayWrapper = new JsonArray();
						if (mLabelsMap.containsKey(aType)) {
							arrayWrapper.add(mLabelsMap.get(aType));
						}
						arrayWrapper.add(aLblSelection);
						mLabelsMap.put(aType, arrayWrapper);
					}

					// Creates an empty child set the first time a supertype is seen.
					if (!aTypesMap.containsKey(aSupertype)) {
						final Set<String> aSubtypesList = Sets.newHashSet();
						aTypesMap.put(aSupertype, aSubtypesList);
					}

					// Attaching a type to any parent takes it out of the root's children, so a
					// type placed under the root by an earlier parentless row moves to its real
					// parent. When the parent is the root itself, the add below puts it straight back.
					if (aTypesMap.get(theTopType).contains(aType)) {
						aTypesMap.get(theTopType).remove(aType);
					}

					aTypesMap.get(aSupertype).add(aType);

					if (noOfParents.containsKey(aType)) {
						noOfParents.put(aType, noOfParents.get(aType) + 1);
					} else {
						noOfParents.put(aType, 1);
					}
				}

			}
		}

		return buildNodeTree(aTypesMap, theTopType, theTypesCount);
	}
	
	/**
	 * Iterative depth-first walk from theRoot using a stack. Each child node gets "type" and
	 * "count", and each popped node gets "subtypes" and "label". A type is expanded only the first
	 * time it is met, which also stops cycles. Example: root has children A and B, and A is also
	 * under B. Both are pushed from the root, so the copy of A under B keeps only type and count.
	 */
	private JsonObject buildNodeTree(final Map<String, Set<String>> theTypesMap, final String theRoot,
	                                  final Map<String, Integer> theTypesCount) {
		final Stack<JsonObject> aNodeStack = new Stack<JsonObject>();
		final Set<String> aProcessed = new TreeSet<String>();
		final JsonObject aRootNode = new JsonObject();
		aRootNode.add("type", new JsonPrimitive(theRoot));
		aNodeStack.push(aRootNode);

		while (!aNodeStack.isEmpty()) {
			final JsonObject aNode = aNodeStack.pop();
			final JsonArray aLeaves = new JsonArray();
			final String aType = aNode.getAsJsonPrimitive("type").getAsString();
			final Set<String> aSubtypes = theTypesMap.get(aType);
			if (aSubtypes != null) {
				for (final String aSubtype : aSubtypes) {
					final JsonObject aLeaf = new JsonObject();
					aLeaf.add("type", new JsonPrimitive(aSubtype));
					// Gson stores a null element as JSON null, so types missing from the count map
					// get "count": null. Likewise, the "label" added below is null when no label is
					// known.
					aLeaf.add("count",
					          theTypesCount.get(aSubtype) != null ?
					                  new JsonPrimitive(theTypesCount.get(aSubtype)) : null);
					aLeaves.add(aLeaf);
					if (!aProcessed.contains(aSubtype)) {
						aNodeStack.push(aLeaf);
						aProcessed.add(aSubtype);
					}
				}
			}

			// Set on every popped node; it is an empty array when the type has no children.
			aNode.add("subtypes", aLeaves);
			aNode.add("label", mLabelsMap.get(aType));
		}
		return aRootNode;
	}
	
	private void initLabels() {
		// Seeds the four root labels as plain strings; buildJSONTree turns them into arrays if
		// rows add more labels.
		mLabelsMap.put(TOP_CLASS, new JsonPrimitive(TOP_CLASS_LABEL));
		mLabelsMap.put(TOP_DATATYPE_PROPERTY, new JsonPrimitive(TOP_DATATYPE_PROPERTY_LABEL));
		mLabelsMap.put(TOP_OBJECT_PROPERTY, new JsonPrimitive(TOP_OBJECT_PROPERTY_LABEL));
		mLabelsMap.put(TOP_PROPERTY, new JsonPrimitive(TOP_PROPERTY_LABEL));
	}

	@Override
	public void shutDown() {
		// Only the handler holds lasting resources; the HTTP strategy closes its client after each
		// query.
		mDBHandler.shutDown();
	}

	/**
	 * SPARQL text, with vocabulary URIs concatenated inside angle brackets.
	 */
	private static class Queries {

		/**
		 * A type is anything declared owl:Class or used as the rdf:type of a resource; owl:Nothing
		 * is excluded, and ORDER BY groups each type's rows together.
		 */
		static final String CLASS_INFO =
			"select distinct ?type "
			+ "?label ?supertype where { "
			+ "  {"   
			+ " ?type a <" + OWL2.CLASS + "> . }"
			+ " UNION { ?ind a ?type . } . "
			+ "  OPTIONAL { ?type <" + RDFS.SUBCLASSOF + "> ?supertype . "
			+ "    FILTER (?type != ?supertype) ."
			+ "   } . "
			+ "  OPTIONAL { ?type <" + RDFS.LABEL + "> ?label } . "
			+ "  FILTER (?type != <" + OWL2.NOTHING + ">) . "
			+ "} ORDER BY ?type";
		
		/**
		 * Covers every predicate in use plus declared object and datatype properties. As in
		 * CLASS_INFO, the filter keeps a property from being listed as its own parent. It has no
		 * ORDER BY, so rows for one type may come in any order.
		 */
		static final String PROPERTY_INFO =
				"select distinct ?type ?label ?supertype where { "
				+ "	{ ?s ?type ?o . "
				+ "		OPTIONAL { ?type <" + RDFS.LABEL + "> ?label } . "
				+ "		OPTIONAL { ?type <" + RDFS.SUBPROPERTYOF + "> ?supertype FILTER (?type != ?supertype) } "
				+ "	} UNION { "
				+ "		?type a <" + OWL2.OBJECTPROPERTY + "> . "
				+ "		OPTIONAL { ?type <" + RDFS.LABEL + "> ?label } . "
				+ "		OPTIONAL { ?type <" + RDFS.SUBPROPERTYOF + "> ?supertype FILTER (?type != ?supertype) } "
				+ "	} UNION { "
				+ "		?type a <" + OWL2.DATATYPEPROPERTY + "> . "
				+ "		OPTIONAL { ?type <" + RDFS.LABEL + "> ?label } . "
				+ "		OPTIONAL { ?type <" + RDFS.SUBPROPERTYOF + "> ?supertype FILTER (?type != ?supertype) } "
				+ "	} "
				+ "}";
		
		/**
		 * Counts the rdf:type rows per type, which is its number of typed resources.
		 */
		static final String CLASS_TYPE_COUNT =
				"select distinct ?type "
				+ " (COUNT(?type) as ?count) where { "
				+ "    ?ind a ?type . "
				+ "} GROUP BY ?type";
		
		/**
		 * Counts the triples that use each predicate.
		 */
		static final String PROPERTY_TYPE_COUNT =
				"select distinct ?type (COUNT(?type) as ?count) where { "
				+ "  ?s ?type ?o ."
				+ "}group by ?type ";

		/**
		 * select * returns just ?superclass, one row for each superclass the store answers.
		 */
		static final String SUPERCLASSES =
				"select * where { <%s> <" + RDFS.SUBCLASSOF + "> ?superclass }";
	}

	/**
	 * Returns the raw SPARQL JSON results text that every caller parses.
	 */
	private interface QueryTuplesStrategy{
		String queryTuples(String theQuery) throws RepositoryException, QueryEvaluationException,
		                                           MalformedQueryException, TupleQueryResultHandlerException,
		                                           IOException;
	}

	/**
	 * Inner, non-static class, so it reads the enclosing handler's mDBHandler.
	 */
	private class RepositoryHandlerStrategy implements QueryTuplesStrategy{
		@Override
		public String queryTuples(final String theQuery) throws RepositoryException,
		                                                       QueryEvaluationException,
		                                                       MalformedQueryException,
		                                                       TupleQueryResultHandlerException,
		                                                       IOException {
			return mDBHandler.queryTuples(theQuery, "application/sparql-results+json");
		}
	}

	private class HttpReqStrategy implements QueryTuplesStrategy{

		private final String mEndpointUrl;

		public HttpReqStrategy(final String theEndpoint){
			mEndpointUrl = theEndpoint;
		}

		/**
		 * Asks the endpoint for SPARQL JSON results, the format the parsing code expects.
		 */
		private final Map<String, String> aDefaultHeaders =
				ImmutableMap.<String, String>builder()
				            .put("Accept", "application/sparql-results+json")
				            .build();


		@Override
		public String queryTuples(final String theQuery) throws RepositoryException,
		                                                       QueryEvaluationException,
		                                                       MalformedQueryException,
		                                                       TupleQueryResultHandlerException,
		                                                       IOException {
			// A new client is made for every query, and shut down after it; the query is
			// URL-encoded as UTF-8 into the "query" parameter.
			final HttpClient aHttpClient = new DefaultHttpClient();
			final HttpGet aGet = new HttpGet(mEndpointUrl + "?query=" + URLEncoder.encode(theQuery, "UTF-8"));

			for (final Map.Entry<String, String> aHeader : aDefaultHeaders.entrySet()) {
				aGet.setHeader(aHeader.getKey(), aHeader.getValue());
			}

			try {
				final HttpResponse aResponse = aHttpClient.execute(aGet);

				// The body is read into a string before the finally block shuts down the
				// connection manager, which would close the stream.
				return Http.getStringContent(aResponse.getEntity());
			} finally {
				aHttpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Factory that exposes the private Repository constructor.
	 */
	public static SchemaHandler newSchemaHandler(final Repository theRepository) {
		return new SchemaHandler(theRepository);
	}
}
