/*
 * Builds a JSON tree of SKOS concepts by querying a repository for the narrower concepts of each
 * node in turn. The constructors set a single RepositoryHandler: a StardogHandler built from an
 * endpoint, credentials and a reasoning profile, or a BaseRepositoryHandler around a supplied
 * Repository. buildConceptTree walks the hierarchy from a root URI and calls getNarrowerChildren
 * for each node it expands. That method formats a SPARQL query with the IRI-escaped URI, runs it
 * through the handler asking for SPARQL JSON results and collects the concept values into a sorted
 * set.
 */
package com.selrobex.annex.api;

import com.selrobex.annex.repository.BaseRepositoryHandler;
import com.selrobex.annex.repository.RepositoryHandler;
import com.selrobex.annex.repository.StardogHandler;
import com.selrobex.annex.utils.StardogUtils;
import com.selrobex.collections.stardog.StardogCredentials;
import com.selrobex.collections.stardog.StardogServerAddress;
import com.selrobex.jsonld.types.IRI;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;
import java.util.Stack;

import org.openrdf.repository.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SkosHandler implements AnnexHandler {

    /**
     * Every query in this class goes through this handler; each constructor assigns it exactly
     * once.
     */
    private RepositoryHandler mDBHandler;

    private static final Logger LOGGER = LoggerFactory.getLogger(SkosHandler.class);

    public SkosHandler(StardogServerAddress theServerAddr, StardogCredentials theCredentials, String theRepo,
            String theReasoningProfile) {
        // The endpoint is the address string, a slash, then the repository name, so address A and
        // repository R give A/R.
        mDBHandler = StardogHandler.builder(theServerAddr.toString() + "/" + theRepo, theCredentials.getUsername(),
                theCredentials.getPassword()).reasoning(StardogUtils.toReasoningType(theReasoningProfile)).build();
    }

    /**
     * Package-private; code outside the package reaches it through newSkosHandler.
     */
    SkosHandler(Repository theRepository) {
        mDBHandler = new BaseRepositoryHandler(theRepository);
    }

    public static SkosHandler newSkosHandler(Repository theRepository) {
        return new SkosHandler(theRepository);
    }

    /**
     * Unlike the address-based constructor, theDB is passed as the complete endpoint with nothing
     * appended.
     */
    public SkosHandler(final String theDB, final String theUser, final String thePwd, final String theReasoningProfile) {
        this.mDBHandler = StardogHandler.builder(theDB, theUser, thePwd)
                .reasoning(StardogUtils.toReasoningType(theReasoningProfile)).build();
    }

    /**
     * Walks depth-first with a stack of JSON nodes that are also the objects inside the returned
     * tree, so adding children to a popped node updates the tree directly. Every node lists all
     * its narrower URIs, but a concept is expanded only the first time it is pushed. If A and B
     * both list C, C appears under both, yet only the copy met first receives its own children.
     */
    public JsonObject buildConceptTree(String theRootUri) {
        final JsonObject rootObject = new JsonObject();
        final Stack<JsonObject> aNodeStack = new Stack<>();
        // The TreeSet records which concept URIs have already been queued for expansion.
        final Set<String> aProcessedSet = Sets.newTreeSet();
        final IRI rootIRI = new IRI(theRootUri);
        rootObject.addProperty("uri", rootIRI.stringValue());

        aNodeStack.add(rootObject);

        while (!aNodeStack.isEmpty()) {
            // Popping the most recently pushed node makes the walk depth-first, so the last child
            // pushed is expanded first.
            final JsonObject aNode = aNodeStack.pop();
            JsonArray aLeaves = new JsonArray();
            // Each node is keyed only by its uri property, which is set before the node is pushed.
            final String uriStr = aNode.getAsJsonPrimitive("uri").getAsString();
            final Set<String> aNarrowerSet = getNarrowerChildren(uriStr);
            if (aNarrowerSet != null && aNarrowerSet.size() > 0) {
                for (String aConceptUri : aNarrowerSet) {
                    final JsonObject aLeaf = new JsonObject();
                    aLeaf.addProperty("uri", aConceptUri);
                    aLeaves.add(aLeaf);
                    // expand each concept only once so cycles in the hierarchy terminate
                    if (!aProcessedSet.contains(aConceptUri)) {
                        aNodeStack.push(aLeaf);
                        aProcessedSet.add(aConceptUri);
                    }
                }
            }
            // A node without narrower concepts gets no children key at all instead of an empty
            // array.
            if (aLeaves.size() > 0) {
                aNode.add("children", aLeaves);
            }
        }

        return rootObject;
    }

    /**
     * Matches concepts reached from theUri by skos:narrower and concepts whose skos:broader points
     * back to it. A concept found both ways is kept once by the set, and the sorted set fixes the
     * order of children in the tree. On any exception the error is logged and the concepts
     * collected so far are returned, so a failed query leaves that node looking like a leaf.
     */
    private Set<String> getNarrowerChildren(final String theUri) {
        final Set<String> children = Sets.newTreeSet();
        String queryNarrower = "select * { \n" + "  ?s (skos:narrower|^skos:broader) ?concept .\n" + "  FILTER ( ?s = <%s> ) .\n"
                + "}";

                // The URI is escaped before it is placed between angle brackets in the FILTER.
                queryNarrower = String.format(queryNarrower, escapeIri(theUri));

                final JsonObject jsonResults;
                try {
                    // Asks for SPARQL JSON results, whose rows are read from results.bindings
                    // below.
                    jsonResults = new JsonParser()
                    .parse(mDBHandler.queryTuples(queryNarrower, "application/sparql-results+json")).getAsJsonObject();

                    // A response without results or bindings yields an empty set rather than an
                    // error.
                    if (jsonResults.has("results") && jsonResults.getAsJsonObject("results").has("bindings")) {
                        final JsonArray resBindings = jsonResults.getAsJsonObject("results").getAsJsonArray("bindings");

                        for (int i = 0; i < resBindings.size(); i++) {
                            final JsonObject aBinding = resBindings.get(i).getAsJsonObject();
                            // Each row's concept variable holds the narrower concept; its value
                            // field is the URI text.
                            children.add(aBinding.getAsJsonObject("concept").getAsJsonPrimitive("value").getAsString());
                        }

                    }
                } catch (Exception e) {
                    LOGGER.error("Error executing query to retrieve narrower children", e);
                }
                return children;
    }

    /**
     * Uses the same rule as the IRI escaping in SearchQueries.Builder: control characters, space
     * and the characters <>"{}|^`\ become %XX.
     */
    private static String escapeIri(final String theIri) {
        final StringBuilder aBuilder = new StringBuilder(theIri.length());
        for (char c : theIri.toCharArray()) {
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                aBuilder.append(String.format("%%%02X", (int) c));
            } else {
                aBuilder.append(c);
            }
        }
        return aBuilder.toString();
    }

    @Override
    public void shutDown() {

    }

}
