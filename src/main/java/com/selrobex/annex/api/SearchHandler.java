package com.selrobex.annex.api;

import com.selrobex.annex.repository.BaseRepositoryHandler;
import com.selrobex.annex.repository.RepositoryHandler;
import com.selrobex.annex.repository.StardogHandler;
import com.selrobex.collections.stardog.StardogCredentials;
import com.selrobex.collections.stardog.StardogServerAddress;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Set;

import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Instantiate an instance of this class to create a service for making search queries against
 *  a Stardog DB.
 */
public final class SearchHandler implements AnnexHandler {

    /**
     * Set once by whichever constructor runs. Every query and shutDown go through this handler.
     */
    private  RepositoryHandler       mDBHandler;

    private static final Logger LOGGER = LoggerFactory.getLogger(SearchHandler.class);


    public SearchHandler(final StardogServerAddress theServerAddr, final StardogCredentials theCredentials, final String theRepo) {
        // The endpoint is the server address followed by "/" and the repository name, e.g. a
        // server address plus "/" plus "myDb".
        mDBHandler = StardogHandler.builder(theServerAddr.toString() + "/" + theRepo, theCredentials.getUsername(), theCredentials.getPassword()).build();
    }

    /**
     * Package-private. Outside callers use newSearchHandler to wrap an existing Repository.
     */
    SearchHandler(final Repository theRepository) {
        mDBHandler = new BaseRepositoryHandler(theRepository);
    }

    public static SearchHandler newSearchHandler(final Repository theRepository) {
        return new SearchHandler(theRepository);
    }

    /**
     * theDB is passed to the builder unchanged, so it must already be the full database location
     * that the other public constructor assembles from address and repository.
     */
    public SearchHandler(String theDB, String theUser, String thePwd) {
        mDBHandler = StardogHandler. builder(theDB, theUser, thePwd).build();
    }

    /**
     * For a given search term, perform a query to search DB for matches on resource URIs
     * and the object of triples with resource subjects.
     *
     * @param theTerm the search term to match against string triple object values.
     * @param theType an optional URI or CURI type to filter search results by. Only resources
     *        of this type will be returned.
     * @param theLimit the maximum number of search results to return. Can be -1, in which case
     *        no limit is applied.
     * @param theOffset the result set offset. Can be -1, in which case no offset is applied,
     *                  starting the result set from the first record.
     * @return JSON search results formated like so:
     *
     * {
     *     "term": "car",
     *     "results": [
     *         {
     *             "uri": "http://ld.company.example/prod-vocab/Car123",
     *             "label": "4th Generation Car",
     *             "types": [
     *                 {"uri": "http://ld.company.example/prod-vocab/Car",
     *                  "label": "Car"},
     *                 {"uri": "http://ld.company.example/prod-vocab/Sedan",
     *                  "label": "Sedan"}
     *             ],
     *             "matches": [
     *                 {"propertyUri": "http://www.w3.org/2000/01/rdf-schema#comment",
     *                  "propertyLabel": "comment",
     *                  "string": "This car is a car yo"},
     *                 {"propertyUri": "http://ld.company.example/prod-vocab/colours",
     *                  "propertyLabel": "colour",
     *                  "string": "Am I a car?"},
     *                 {"propertyUri": "http://www.w3.org/2000/01/rdf-schema#label",
     *                  "propertyLabel": "label",
     *                  "string": "4th Generation Car"}
     *             ]
     *         },
     *         {
     *              "uri": "http://ld.company.example/prod-vocab/prod123",
     *              "label": "Aston Martin DB7",
     *              "types": [
     *                  {"uri": "http://ld.company.example/prod-vocab/Sportscar",
     *                   "label": "Car"}
     *              ],
     *              "matches": [
     *                  {"propertyUri": "http://www.w3.org/2000/01/rdf-schema#comment",
     *                   "propertyLabel": "comment",
     *                   "string": "This car is a car yo"},
     *                  {"propertyUri": "http://www.w3.org/2000/01/rdf-schema#label",
     *                   "propertyLabel": "label",
     *                   "string": "4th Generation Car"}
     *              ]
     *         }
     *     ]
     * }
     */
    public String getSearchResults(final String theTerm, String theType, final int theLimit,
                                   final int theOffset)
            throws AnnexError {
        // An empty or null term short-circuits to "{}" with no term or results keys, and no query
        // is sent.
        if (theTerm == null || theTerm.length() == 0) {
            return "{}";
        }

        JsonObject aReturnJSON = new JsonObject();
        aReturnJSON.addProperty("term", theTerm);
        final JsonArray aResultSetArr = new JsonArray();

        // This search always passes true as the second builder argument, unlike the other
        // searches, which forward isSearchable.
        String aSearchQuery = SearchQueries.newBuilder(theTerm, true)
                                           .type(SearchQueries.Type.GENERIC)
                                           .build();

        try {
            // The type arrives URL-encoded. It is decoded, expanded from a CURIE to a full URI by
            // the handler, then checked and wrapped in angle brackets by toIRIRef. String.replace
            // substitutes every occurrence of the text ?t in the built query, not just the first.
            if (theType != null) {
                theType = URLDecoder.decode(theType, "UTF-8");
                theType = toIRIRef(mDBHandler.expandURI(theType));

                aSearchQuery = aSearchQuery.replace("?t", theType);
            }
        } catch (Exception e) {
            throw new AnnexError(e.getMessage(), AnnexError.ErrorType.BAD_REQUEST);
        }

        // -1 is the only "no limit"/"no offset" sentinel. Any other value, including 0 or other
        // negatives, is appended verbatim. Example: limit 10, offset 20 gives "... LIMIT 10 OFFSET
        // 20".
        aSearchQuery = theLimit != -1 ? aSearchQuery + " LIMIT " + theLimit : aSearchQuery;
        aSearchQuery = theOffset != -1 ? aSearchQuery + " OFFSET " + theOffset: aSearchQuery;

        // the term goes into a single-quoted SPARQL literal below
        final String aEscapedTerm = theTerm.replace("\\", "\\\\").replace("'", "\\'");

        try {
            // Logs the complete generated query, including the term, type filter, limit and
            // offset, at info level.
            LOGGER.info(String.format("Search query: %s", aSearchQuery));
            final JsonObject aJsonSearchRes = new JsonParser().parse(
                    mDBHandler.queryTuples(aSearchQuery, "application/sparql-results+json")).getAsJsonObject();

            if (aJsonSearchRes.has("results") && aJsonSearchRes.getAsJsonObject("results").has("bindings")) {
                final JsonArray aBindingSet = aJsonSearchRes.getAsJsonObject("results").getAsJsonArray("bindings");

                for (int i = 0; i < aBindingSet.size(); i++) {
                    final JsonObject aResultJSON = new JsonObject();

                    final JsonObject aBinding = aBindingSet.get(i).getAsJsonObject();

                    String aType = aBinding.getAsJsonObject("s").getAsJsonPrimitive("type").getAsString();
                    String aSubjectUri = aBinding.getAsJsonObject("s").getAsJsonPrimitive("value").getAsString();

                    // Blank-node values come back without a prefix, so "_:" is added to give the
                    // reported uri the blank-node form.
                    if (aType.equals("bnode")) {
                        aSubjectUri = "_:" + aSubjectUri;
                    }

                    // One details query runs per search hit, so a page of N hits costs N+1 round
                    // trips. The subject's types and its text-matching properties are joined in
                    // one pattern, so each row pairs one type with one matching property. The term
                    // is spliced into the single-quoted textMatch literal as aEscapedTerm. That
                    // value had backslashes doubled before quotes were escaped: escaping quotes
                    // first would let the doubling turn \' into \\' and close the literal.
                    // Example: it's a\b becomes it\'s a\\b.
                    final String aResultDetailsQuery = new StringBuilder()
                            .append("SELECT distinct * WHERE {   <")
                            .append(aSubjectUri)
                            .append("> a ?type . ")
                            .append("  OPTIONAL { ?type <http://www.w3.org/2000/01/rdf-schema#label> ?typeLabel. } ")
                            .append("  <")
                            .append(aSubjectUri)
                            .append("> ?prop ?obj. ")
                            .append("  OPTIONAL { ?prop <http://www.w3.org/2000/01/rdf-schema#label> ?propLabel. } . ")
                            .append("  ?obj <http://jena.hpl.hp.com/ARQ/property#textMatch> '")
                            .append(aEscapedTerm)
                            .append("'. ")
                            .append("  OPTIONAL { <")
                            .append(aSubjectUri)
                            .append("> <http://www.w3.org/2000/01/rdf-schema#label> ?label. } . ")
                            .append("} ")
                            .append("ORDER BY ASC(?label)")
                            .toString();

                    final JsonObject aJsonResDetails = new JsonParser().parse(
                            mDBHandler.queryTuples(aResultDetailsQuery, "application/sparql-results+json")).getAsJsonObject();

                    // The sets hold serialized JSON text, so identical objects repeated by the
                    // type-by-match join appear once. Because they are HashSets, the order of the
                    // output types and matches arrays is unspecified.
                    final Set<String> typeSet = Sets.newHashSet();

                    String label = null;

                    final Set<String> matchesSet = Sets.newHashSet();

                    if (aJsonResDetails.has("results") && aJsonResDetails.getAsJsonObject("results").has("bindings")) {
                        final JsonArray aDetailsBindingSet = aJsonResDetails.getAsJsonObject("results").getAsJsonArray("bindings");

                        for (int j = 0; j < aDetailsBindingSet.size(); j++) {
                            final JsonObject aDetailBinding = aDetailsBindingSet.get(j).getAsJsonObject();

                            // The first row that carries a label wins. Rows are sorted ascending
                            // by ?label and unbound values sort first, so this is the
                            // lowest-sorting label among rows that have one.
                            if (aDetailBinding.has("label") && label == null) {
                                label = aDetailBinding.getAsJsonObject("label").getAsJsonPrimitive("value").getAsString();
                            }

                            JsonObject aTypeJson = new JsonObject();
                            final String aTypeLabel = aDetailBinding.has("typeLabel") ?
                                    aDetailBinding.getAsJsonObject("typeLabel").getAsJsonPrimitive("value").getAsString() : null;

                            // ?type is not OPTIONAL in the details query, so every row binds it. A
                            // subject with no rdf:type yields no rows, and it is returned with a
                            // null label and empty types and matches.
                            aTypeJson.addProperty("uri", aDetailBinding.getAsJsonObject("type").getAsJsonPrimitive("value").getAsString());
                            if (aTypeLabel != null) {
                                aTypeJson.addProperty("label", aTypeLabel);
                            }

                            typeSet.add(aTypeJson.toString());

                            JsonObject aMatchJson = new JsonObject();
                            final String aPropLabel = aDetailBinding.has("propLabel") ?
                                    aDetailBinding.getAsJsonObject("propLabel").getAsJsonPrimitive("value").getAsString() : null;

                            aMatchJson.addProperty("propertyUri", aDetailBinding.getAsJsonObject("prop").getAsJsonPrimitive("value").getAsString());

                            if (aPropLabel != null) {
                                aMatchJson.addProperty("propertyLabel", aPropLabel);
                            }

                            aMatchJson.addProperty("string", aDetailBinding.getAsJsonObject("obj").getAsJsonPrimitive("value").getAsString());

                            matchesSet.add(aMatchJson.toString());
                        }
                    }

                    aResultJSON.addProperty("uri", aSubjectUri);
                    // label stays null when no row carried one, and Gson stores it as a JSON null
                    // rather than dropping the key.
                    aResultJSON.addProperty("label", label);

                    final JsonArray aTypeJSONArrary = new JsonArray();
                    // Each set entry is parsed back into a JSON element, so the response nests
                    // objects rather than strings.
                    for (String aJson : typeSet) {
                        aTypeJSONArrary.add(new JsonParser().parse(aJson));
                    }

                    aResultJSON.add("types", aTypeJSONArrary);

                    final JsonArray aMatchesJSONArrary = new JsonArray();
                    for (String aJson : matchesSet) {
                        aMatchesJSONArrary.add(new JsonParser().parse(aJson));
                    }

                    aResultJSON.add("matches", aMatchesJSONArrary);

                    aResultSetArr.add(aResultJSON);
                }

            }

            // results is always present on a non-empty term. It is an empty array when the search
            // returned no bindings.
            aReturnJSON.add("results", aResultSetArr);
            return aReturnJSON.toString();

        } catch (RepositoryException e) {
            LOGGER.error("Error in search results.", e);
        } catch (MalformedQueryException e) {
            LOGGER.error("Error in search results.", e);
        } catch (QueryEvaluationException e) {
            LOGGER.error("Error in search results.", e);
        } catch (TupleQueryResultHandlerException e) {
            LOGGER.error("Error in search results.", e);
        } catch (UnsupportedQueryResultFormatException e) {
            LOGGER.error("Error in search results.", e);
        } catch (IOException e) {
            LOGGER.error("Error in search results.", e);
        }

        throw new AnnexError(AnnexError.ErrorType.SERVER_ERROR);
    }

    /**
     * For a given search term, perform a query to search DB for matches on property
     * URIs and labels.
     *
     * @param theTerm the search term to match against property URIs and labels.
     * @param theDomain an optional URI or CURI domain to filter search results by. Only properties
     *        for this domain will be returned.
     * @param theLimit the maximum number of search results to return. Can be -1, in which case
     *        no limit is applied.
     * @param theOffset the result set offset. Can be -1, in which case no offset is applied,
     *                  starting the result set from the first record.
     * @param isSearchable passed on to the search query builder
     * @return JSON search results formated like so:
     *
     * {'term': 'width',
     *  'results': [
     *    {'uri': 'http://ld.company.example/prod-vocab/width',
     *     'label': 'Width (m)',
     *     'types': [
     *         {'uri': 'http://www.w3.org/2002/07/owl#DataTypeProperty',
     *          'label': 'data type property'},
     *         {'uri': 'http://www.w3.org/2002/07/owl#Functional',
     *          'label': 'Functional'
     *         }
     *     ]
     *    }
     *  ]
     * }
     */
    public String getPropertySearchResults(final String theTerm, String theDomain,
                                           final int theLimit, final int theOffset,
                                           final boolean isSearchable)
            throws AnnexError {
        // Same short-circuit as the resource search: an empty or null term returns "{}" without
        // querying.
        if (theTerm == null || theTerm.length() == 0) {
            return "{}";
        }

        final JsonObject aReturnJSON = new JsonObject();

        aReturnJSON.addProperty("term", theTerm);
        final JsonArray aResultSetArr = new JsonArray();

        final String aSearchQuery;

        // The domain is only expanded here, not URL-decoded or passed through toIRIRef. The
        // builder receives the expanded URI as it is.
        if (theDomain != null) {
            theDomain = mDBHandler.expandURI(theDomain);
            aSearchQuery = SearchQueries.newBuilder(theTerm, isSearchable)
                                        .domain(theDomain)
                                        .type(SearchQueries.Type.PROPERTY)
                                        .build();
        } else {
            aSearchQuery = SearchQueries.newBuilder(theTerm, isSearchable)
                                        .type(SearchQueries.Type.PROPERTY)
                                        .build();
        }
        // Same -1 sentinel rule as the resource search: any other value is appended as
        // LIMIT/OFFSET text.
        String aModifiedQuery = theLimit != -1 ? aSearchQuery + " LIMIT " + theLimit : aSearchQuery;
        aModifiedQuery = theOffset != -1 ? aModifiedQuery + " OFFSET " + theOffset: aModifiedQuery;

        try {
            final JsonObject aJsonSearchRes = new JsonParser().parse(
                    mDBHandler.queryTuples(aModifiedQuery, "application/sparql-results+json")).getAsJsonObject();

            if (aJsonSearchRes.has("results") && aJsonSearchRes.getAsJsonObject("results").has("bindings")) {
                final JsonArray aBindingSet = aJsonSearchRes.getAsJsonObject("results").getAsJsonArray("bindings");

                for (int i = 0; i < aBindingSet.size(); i++) {
                    final JsonObject aResultJSON = new JsonObject();

                    final JsonObject aBinding = aBindingSet.get(i).getAsJsonObject();

                    // The property search query binds each matching property to ?p.
                    final String aRDFId = aBinding.getAsJsonObject("p").getAsJsonPrimitive("value").getAsString();

                    // The two UNION branches produce separate rows. A row binds either ?label or
                    // ?type and ?typeLabel, never both. With ascending order and unbound labels
                    // sorting first, type rows come before label rows.
                    final String aResultDetailsQuery = new StringBuilder()
                            .append("SELECT DISTINCT ?label ?type ?typeLabel WHERE { ")
                            .append("{   <")
                            .append(aRDFId)
                            .append("> <")
                            .append(RDFS.LABEL)
                            .append("> ?label ")
                            .append("} ")
                            .append("UNION ")
                            .append("{ ")
                            .append("  <")
                            .append(aRDFId)
                            .append("> a ?type . ")
                            .append("  OPTIONAL { ?type <")
                            .append(RDFS.LABEL)
                            .append("> ?typeLabel } ")
                            .append("} ")
                            .append("} ORDER BY ASC(?label)")
                            .toString();

                    final JsonObject aJsonResDetails = new JsonParser().parse(
                            mDBHandler.queryTuples(aResultDetailsQuery, "application/sparql-results+json")).getAsJsonObject();

                    final Set<String> typeSet = Sets.newHashSet();

                    String label = null;

                    if (aJsonResDetails.has("results") && aJsonResDetails.getAsJsonObject("results").has("bindings")) {
                        final JsonArray aDetailsBindingSet = aJsonResDetails.getAsJsonObject("results").getAsJsonArray("bindings");

                        for (int j = 0; j < aDetailsBindingSet.size(); j++) {
                            final JsonObject aDetailBinding = aDetailsBindingSet.get(j).getAsJsonObject();

                            if (aDetailBinding.has("label") && label == null) {
                                label = aDetailBinding.getAsJsonObject("label").getAsJsonPrimitive("value").getAsString();
                            }

                            // Needed because label-only rows from the first UNION branch carry no
                            // ?type.
                            if (aDetailBinding.has("type")) {
                                JsonObject aTypeJson = new JsonObject();
                                final String aTypeLabel = aDetailBinding.has("typeLabel") ?
                                        aDetailBinding.getAsJsonObject("typeLabel").getAsJsonPrimitive("value").getAsString() : null;

                                aTypeJson.addProperty("uri", aDetailBinding.getAsJsonObject("type").getAsJsonPrimitive("value").getAsString());

                                if (aTypeLabel != null) {
                                    aTypeJson.addProperty("label", aTypeLabel);
                                }

                                typeSet.add(aTypeJson.toString());

                            }
                        }
                    }

                    aResultJSON.addProperty("uri", aRDFId);
                    aResultJSON.addProperty("label", label);

                    final JsonArray aTypeJSONArrary = new JsonArray();
                    for (String aJson : typeSet) {
                        aTypeJSONArrary.add(new JsonParser().parse(aJson).getAsJsonObject());
                    }

                    aResultJSON.add("types", aTypeJSONArrary);

                    aResultSetArr.add(aResultJSON);
                }

            }

            aReturnJSON.add("results", aResultSetArr);

            return aReturnJSON.toString();

        } catch (RepositoryException e) {
            LOGGER.error("Error in Property search results.", e);
        } catch (MalformedQueryException e) {
            LOGGER.error("Error in Property search results.", e);
        } catch (QueryEvaluationException e) {
            LOGGER.error("Error in Property search results.", e);
        } catch (TupleQueryResultHandlerException e) {
            LOGGER.error("Error in Property search results.", e);
        } catch (UnsupportedQueryResultFormatException e) {
            LOGGER.error("Error in Property search results.", e);
        } catch (IOException e) {
            LOGGER.error("Error in Property search results.", e);
        }

        throw new AnnexError(AnnexError.ErrorType.SERVER_ERROR);
    }

    /**
     * For a given search term, perform a class search query and look up the label of
     * each matching class.
     *
     * @param theTerm the search term to match against the class label
     * @param theLimit the maximum number of search results to return. Can be -1, in which case
     *        no limit is applied.
     * @param theOffset the result set offset. Can be -1, in which case no offset is applied,
     *                  starting the result set from the first record.
     * @param isSearchable passed on to the search query builder
     *
     * @return JSON search results formated like so:
     *
     * {'term': 'item',
     *  'results': [
     *      { 'uri': 'http://ld.company.example/prod-vocab/classItem',
     *        'label': 'Item',
     *        'types': []
     *      }
     *  ]
     */
    public String getClassSearchResults(final String theTerm, final int theLimit,
                                        final int theOffset, final boolean isSearchable)
            throws AnnexError {
        // An empty or null term returns "{}" without querying.
        if (theTerm == null || theTerm.length() == 0) {
            return "{}";
        }

        final JsonObject aReturnJSON = new JsonObject();

        aReturnJSON.addProperty("term", theTerm);
        final String aSearchQuery = SearchQueries.newBuilder(theTerm, isSearchable)
                                                 .type(SearchQueries.Type.CLASS)
                                                 .build();

        final JsonArray aResultSetArr = new JsonArray();

        String aModifiedQuery = theLimit != -1 ? aSearchQuery + " LIMIT " + theLimit : aSearchQuery;
        aModifiedQuery = theOffset != -1 ? aModifiedQuery + " OFFSET " + theOffset: aModifiedQuery;

        try {
            final JsonObject aJsonSearchRes = new JsonParser().parse(
                    mDBHandler.queryTuples(aModifiedQuery, "application/sparql-results+json")).getAsJsonObject();

            if (aJsonSearchRes.has("results") && aJsonSearchRes.getAsJsonObject("results").has("bindings")) {
                final JsonArray aBindingSet = aJsonSearchRes.getAsJsonObject("results").getAsJsonArray("bindings");

                for (int i = 0; i < aBindingSet.size(); i++) {
                    final JsonObject aResultJSON = new JsonObject();

                    final JsonObject aBinding = aBindingSet.get(i).getAsJsonObject();

                    // The class search query binds each matching class to ?class.
                    final String aRDFId = aBinding.getAsJsonObject("class").getAsJsonPrimitive("value").getAsString();

                    final String aResultDetailsQuery = new StringBuilder()
                            .append("SELECT distinct * WHERE {   <")
                            .append(aRDFId)
                            .append("> <http://www.w3.org/2000/01/rdf-schema#label> ?label. ")
                            .append("} ")
                            .append("ORDER BY ASC(?label)")
                            .toString();

                    final JsonObject aJsonResDetails = new JsonParser().parse(
                            mDBHandler.queryTuples(aResultDetailsQuery, "application/sparql-results+json")).getAsJsonObject();

                    // Nothing adds to typeSet in the class search, so types is always an empty
                    // array here.
                    final Set<String> typeSet = Sets.newHashSet();

                    String label = null;

                    if (aJsonResDetails.has("results") && aJsonResDetails.getAsJsonObject("results").has("bindings")) {
                        final JsonArray aDetailsBindingSet = aJsonResDetails.getAsJsonObject("results").getAsJsonArray("bindings");

                        for (int j = 0; j < aDetailsBindingSet.size(); j++) {
                            final JsonObject aDetailBinding = aDetailsBindingSet.get(j).getAsJsonObject();

                            // Rows are ordered by ?label ascending, so the first row gives the
                            // lowest-sorting label of the class.
                            if (aDetailBinding.has("label") && label == null) {
                                label = aDetailBinding.getAsJsonObject("label").getAsJsonPrimitive("value").getAsString();
                            }
                        }


                    }

                    aResultJSON.addProperty("uri", aRDFId);
                    aResultJSON.addProperty("label", label);

                    final JsonArray aTypeJSONArrary = new JsonArray();
                    for (String aJson : typeSet) {
                        aTypeJSONArrary.add(new JsonParser().parse(aJson).getAsJsonObject());
                    }

                    aResultJSON.add("types", aTypeJSONArrary);
                    aResultSetArr.add(aResultJSON);
                }
            }

            aReturnJSON.add("results", aResultSetArr);

            return aReturnJSON.toString();

        } catch (RepositoryException e) {
            LOGGER.error("Error in Class search results.", e);
        } catch (MalformedQueryException e) {
            LOGGER.error("Error in Class search results.", e);
        } catch (QueryEvaluationException e) {
            LOGGER.error("Error in Class search results.", e);
        } catch (TupleQueryResultHandlerException e) {
            LOGGER.error("Error in Class search results.", e);
        } catch (UnsupportedQueryResultFormatException e) {
            LOGGER.error("Error in Class search results.", e);
        } catch (IOException e) {
            LOGGER.error("Error in Class search results.", e);
        }

        throw new AnnexError(AnnexError.ErrorType.SERVER_ERROR);
    }


    /**
     * For a given search term, perform a query to search DB for matches on URIs and
     * the object of triples with individual subjects.
     *
     * @param theTerm the search term to match against triples with individual subjects.
     * @param theLabelProp the value of the label property - can be null
     * @param theLimit the maximum number of search results to return. Can be -1, in which case
     *        no limit is applied.
     * @param theOffset the result set offset. Can be -1, in which case no offset is applied,
     *                  starting the result set from the first record.
     * @param isSearchable passed on to the search query builder
     * @return JSON search results formated like so:
     *
     * {'term': 'Volks',
     *  'results': [
     *      { 'uri': 'http://ld.company.example/prod-vocab/VolksWagen_Eos',
     *        'label': 'VW Eos',
     *        'types': [{'uri': 'http://ld.company.example/prod-vocab/Car',
     *                   'label': 'Car'},
     *                  {'uri': 'http://ld.company.example/prod-vocab/Automobile',
     *                   'label': 'Automobile'}]
     *      }
     *  ]
     */
    public String getIndividualSearchResults(final String theTerm, final String theLabelProp,
                                             final int theLimit, final int theOffset,
                                             boolean isSearchable)
            throws AnnexError {
        // An empty or null term returns "{}" without querying.
        if (theTerm == null || theTerm.length() == 0) {
            return "{}";
        }

        final JsonObject aReturnJSON = new JsonObject();

        aReturnJSON.addProperty("term", theTerm);
        final JsonArray aResultSetArr = new JsonArray();

        final String aSearchQuery = SearchQueries.newBuilder(theTerm, isSearchable)
                                                 .type(SearchQueries.Type.INDIVIDUAL)
                                                 .build();

        String aModifiedQuery = theLimit != -1 ? aSearchQuery + " LIMIT " + theLimit : aSearchQuery;
        aModifiedQuery = theOffset != -1 ? aModifiedQuery + " OFFSET " + theOffset : aModifiedQuery;

        try {
            final JsonObject aJsonSearchRes = new JsonParser().parse(
                    mDBHandler.queryTuples(aModifiedQuery, "application/sparql-results+json")).getAsJsonObject();

            if (aJsonSearchRes.has("results") && aJsonSearchRes.getAsJsonObject("results").has("bindings")) {
                final JsonArray aBindingSet = aJsonSearchRes.getAsJsonObject("results").getAsJsonArray("bindings");

                for (int i = 0; i < aBindingSet.size(); i++) {
                    final JsonObject aResultJSON = new JsonObject();

                    final JsonObject aBinding = aBindingSet.get(i).getAsJsonObject();

                    // The individual search query binds each matching individual to ?s.
                    final String aRDFId = aBinding.getAsJsonObject("s").getAsJsonPrimitive("value").getAsString();

                    // When no label property is given, rdfs:label is used. Either way it is
                    // expanded and then validated by toIRIRef on every hit. A rejected label
                    // property raises BAD_REQUEST, which the catch blocks below do not intercept,
                    // so it leaves the method after the first search query has already run.
                    final String aLabelPropUri = theLabelProp != null ? theLabelProp : "http://www.w3.org/2000/01/rdf-schema#label";

                    // The %s placeholder takes the bracketed label property. The rest of the
                    // template is the literal query text built above, with any % in the IRI
                    // doubled so that it is not read as a placeholder.
                    final String aResultDetailsQuery = String.format(new StringBuilder()
                            .append("SELECT distinct * WHERE {   <")
                            .append(aRDFId.replace("%", "%%"))
                            .append("> a ?type . ")
                            .append("  OPTIONAL { ?type <http://www.w3.org/2000/01/rdf-schema#label> ?typeLabel. } ")
                            .append("  OPTIONAL { <")
                            .append(aRDFId.replace("%", "%%"))
                            .append("> %s ?label. } . ")
                            .append("} ")
                            .append("ORDER BY ASC(?label)")
                            .toString(), toIRIRef(mDBHandler.expandURI(aLabelPropUri)));

                    // Logs every per-hit details query at info level, one line per search result.
                    LOGGER.info("Search individual details query: " + aResultDetailsQuery);

                    final JsonObject aJsonResDetails = new JsonParser().parse(
                            mDBHandler.queryTuples(aResultDetailsQuery, "application/sparql-results+json")).getAsJsonObject();

                    final Set<String> typeSet = Sets.newHashSet();

                    String label = null;

                    if (aJsonResDetails.has("results") && aJsonResDetails.getAsJsonObject("results").has("bindings")) {
                        final JsonArray aDetailsBindingSet = aJsonResDetails.getAsJsonObject("results").getAsJsonArray("bindings");

                        for (int j = 0; j < aDetailsBindingSet.size(); j++) {
                            final JsonObject aDetailBinding = aDetailsBindingSet.get(j).getAsJsonObject();

                            // With ascending order and unbound labels first, the first bound label
                            // is the lowest-sorting one.
                            if (aDetailBinding.has("label") && label == null) {
                                label = aDetailBinding.getAsJsonObject("label").getAsJsonPrimitive("value").getAsString();
                            }

                            JsonObject aTypeJson = new JsonObject();
                            final String aTypeLabel = aDetailBinding.has("typeLabel") ?
                                    aDetailBinding.getAsJsonObject("typeLabel").getAsJsonPrimitive("value").getAsString() : null;

                            // ?type is required in this details query, so an individual with no
                            // rdf:type yields no rows, a null label and empty types.
                            aTypeJson.addProperty("uri", aDetailBinding.getAsJsonObject("type").getAsJsonPrimitive("value").getAsString());

                            if (aTypeLabel != null) {
                                aTypeJson.addProperty("label", aTypeLabel);
                            }

                            typeSet.add(aTypeJson.toString());
                        }
                    }

                    aResultJSON.addProperty("uri", aRDFId);
                    aResultJSON.addProperty("label", label);

                    final JsonArray aTypeJSONArrary = new JsonArray();
                    for (String aJson : typeSet) {
                        aTypeJSONArrary.add(new JsonParser().parse(aJson));
                    }

                    aResultJSON.add("types", aTypeJSONArrary);
                    aResultSetArr.add(aResultJSON);
                }
            }

            aReturnJSON.add("results", aResultSetArr);

            return aReturnJSON.toString();

        } catch (RepositoryException e) {
            LOGGER.error("Error in Individual search results.", e);
        } catch (MalformedQueryException e) {
            LOGGER.error("Error in Individual search results.", e);
        } catch (QueryEvaluationException e) {
            LOGGER.error("Error in Individual search results.", e);
        } catch (TupleQueryResultHandlerException e) {
            LOGGER.error("Error in Individual search results.", e);
        } catch (UnsupportedQueryResultFormatException e) {
            LOGGER.error("Error in Individual search results.", e);
        } catch (IOException e) {
            LOGGER.error("Error in Individual search results.", e);
        }

        throw new AnnexError(AnnexError.ErrorType.SERVER_ERROR);
    }

    /**
     * Wraps the given URI as a SPARQL IRI reference, rejecting characters that the SPARQL
     * grammar does not allow inside an IRIREF.
     */
    private static String toIRIRef(final String theURI) throws AnnexError {
        // String.valueOf turns a null URI into the four-letter text null. That text passes the
        // checks below and becomes <null>.
        final String aURI = String.valueOf(theURI);
        for (int i = 0; i < aURI.length(); i++) {
            final char c = aURI.charAt(i);
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) != -1) {
                throw new AnnexError("Invalid URI: " + aURI, AnnexError.ErrorType.BAD_REQUEST);
            }
        }
        return "<" + aURI + ">";
    }

    @Override
    public void shutDown() {
        // Releases the handler that all searches use. The searches reach the store only through
        // it.
        mDBHandler.shutDown();
    }
}
