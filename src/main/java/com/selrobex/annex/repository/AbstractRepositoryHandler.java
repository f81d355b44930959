/*
 * Base class for SPARQL access to an openrdf Repository that subclasses put in mRepo. Each query
 * or update opens a connection into the mRepoConn field, runs one operation, and closes and nulls
 * the connection in a finally block, so no connection is held between calls. CONSTRUCT results are
 * first gathered into an in-memory Graph, then written as JSON-LD or as an RDF format chosen by
 * MIME type. SELECT results are streamed into a SPARQL results format. Namespace prefixes are read
 * from the repository once and kept in a lazily built Guava cache, which getPrefixMapping and
 * expandURI use.
 */
package com.selrobex.annex.repository;

import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.Rio;
import org.openrdf.rio.jsonld.JSONLDWriter;

/**
 * Abstract implementation of a RepositoryHandler
 *
 */
public abstract class AbstractRepositoryHandler implements RepositoryHandler {

    /**Accept-Header for JSON results*/
    public static final String AH_RESULTS_SPARQL_JSON = "application/sparql-results+json";
    /**Accept-Header for XML results*/
    public static final String AH_RESULTS_SPARQL_XML = "application/sparql-results+xml";
    /**Accept-Header for Boolean results*/
    public static final String AH_RESULTS_BOOLEAN = "text/boolean";
    /**Accept-Header for RDF/XML*/
    public static final String AH_RESULTS_RDF_XML = "application/rdf+xml";
    /**Accept-Header for Turtle*/
    public static final String AH_RESULTS_TURTLE = "text/turtle";
    /**Accept-Header for older form of Turtle*/
    public static final String AH_RESULTS_X_TURTLE = "application/x-turtle";
    /**Accept-Header for N-Triples*/
    public static final String AH_RESULTS_N_TRIPLES = "text/plain";
    /**Accept-Header for TriG*/
    public static final String AH_RESULTS_TRIG = "application/trig";
    /**Accept-Header for TriX*/
    public static final String AH_RESULTS_TRIX = "application/x-trix";
    /**Accept-Header for NQuads*/
    public static final String AH_RESULTS_NQUADS = "text/x-nquads";
    /**Accept-Header for JSON-LD*/
    public static final String AH_RESULTS_JSONLD = "application/x-jsonld";

    /**
     * MIME types for SELECT results; these two match the SPARQL JSON and SPARQL XML result
     * formats.
     */
    public static final List<String> SUPPORTED_TUPLE_ACCEPT_HEADERS = ImmutableList.<String>builder()
            .add(AH_RESULTS_SPARQL_JSON)
            .add(AH_RESULTS_SPARQL_XML)
            .build();
    /**
     * MIME types for CONSTRUCT results: the RDF serializations plus JSON-LD, which queryGraph
     * handles separately.
     */
    public static final List<String> SUPPORTED_GRAPH_ACCEPT_HEADERS = ImmutableList.<String>builder()
            .add(AH_RESULTS_RDF_XML)
            .add(AH_RESULTS_TURTLE)
            .add(AH_RESULTS_X_TURTLE)
            .add(AH_RESULTS_N_TRIPLES)
            .add(AH_RESULTS_TRIG)
            .add(AH_RESULTS_TRIX)
            .add(AH_RESULTS_NQUADS)
            .add(AH_RESULTS_JSONLD)
            .build();

    /**
     * Keys of the prefix cache. REPOSITORY is loaded from the repository's namespaces, and
     * DEFAULT_GLOBAL resolves to PrefixMapping.GLOBAL through the loader's default branch.
     */
    private enum PrefixMappingCache {
        REPOSITORY, DEFAULT_GLOBAL
    }

    /**
     * Repository that will be used when querying
     */
    protected Repository mRepo;

    /**
     * Active connection to the repository. May be null if not yet connected.
     */
    protected RepositoryConnection mRepoConn;

    /**
     * Set by subclasses once the repository has initialized; this class only reports it.
     */
    protected boolean mIsConnected;

    /**
     * Stays null until initializeCache runs while mRepo is set.
     */
    private LoadingCache<PrefixMappingCache, PrefixMapping> mPrefixMappings;


    public void initializeCache() {
        // Builds the cache at most once, and only after a repository exists; a later call does
        // nothing.
        if (mPrefixMappings == null && this.mRepo != null) {
            // The cache has no expiry or size limit, so a loaded mapping lasts for the handler's
            // lifetime and misses namespaces added to the repository afterwards.
            mPrefixMappings = CacheBuilder.newBuilder().build(new CacheLoader<PrefixMappingCache, PrefixMapping>() {
                @Override
                public PrefixMapping load(PrefixMappingCache prefixMapping) throws Exception {
                    switch (prefixMapping) {
                        case REPOSITORY:
                            return loadRepositoryPrefixMapping();
                        default:
                            return PrefixMapping.GLOBAL;
                    }
                }
            });
        }
    }


    @Override
    public boolean isConnected() {
        return mIsConnected;
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public String queryGraph(String theQuery, String theMIMEType, PrefixMapping theMapping) throws
                                                                                            RepositoryException,
                                                                                            MalformedQueryException,
                                                                                            QueryEvaluationException,
                                                                                            IOException {
        String aSerializedOut = "";
        GraphQueryResult aGraphRes = null;
        Graph aGraph = null;

        // Get the output Stream as byte array
        ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        // The writer and aOut.toString() both use the platform default charset, so the bytes
        // written are decoded with the same charset.
        OutputStreamWriter aWriter = new OutputStreamWriter(aOut, Charset.defaultCharset());

        try {
            // The connection is kept in the field so that the outer finally can close it whatever
            // happens inside.
            this.mRepoConn = this.mRepo.getConnection();

            GraphQuery aGraphQuery = this.mRepoConn.prepareGraphQuery(QueryLanguage.SPARQL, theQuery);
            aGraphRes = aGraphQuery.evaluate();

            try {
                // Build a Graph from the iterable
                aGraph = Graphs.newGraph(aGraphRes);
                // and print it
                if (theMIMEType.equals(AH_RESULTS_JSONLD)) {
                    aSerializedOut = serializeToJsonLD(aGraph, theMapping);
                }
                else {
                    // An unrecognized MIME type falls back to Turtle. For example, "text/turtle"
                    // and an unknown "foo/bar" both yield Turtle.
                    GraphIO.writeGraph(aGraph, aWriter, Rio.getWriterFormatForMIMEType(theMIMEType).orElse(RDFFormat.TURTLE));
                    aSerializedOut = aOut.toString();
                }
            } catch (Exception e) {
                System.out.println("--> Got Exception");
                System.out.println(e.getMessage());
                e.printStackTrace();
                // Throwables.propagate always throws: it rethrows unchecked exceptions unchanged
                // and wraps checked ones in a RuntimeException. The outer catch then rethrows that
                // RuntimeException as it is.
                Throwables.propagate(e);
            } finally {
                // Non-null here, because this inner try is entered only after evaluate returned.
                aGraphRes.close();
                aGraphRes = null;
            }
        } catch (Exception e) {
            System.out.println("--> Got Exception");
            System.out.println(e.getMessage());
            e.printStackTrace();
            Throwables.propagate(e);
        } finally {
            // Closes the connection only while it is still open, then clears the field for the
            // next call.
            if (mRepoConn != null && mRepoConn.isOpen()) {
                mRepoConn.close();
                mRepoConn = null;
            }
        }
        return aSerializedOut;
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public String queryTuples(String theQuery, String theMIMEType) throws RepositoryException,
                                                                          MalformedQueryException,
                                                                          QueryEvaluationException,
                                                                          TupleQueryResultHandlerException,
                                                                          UnsupportedQueryResultFormatException,
                                                                          IOException {
        String aSerializedOut = "";
        TupleQueryResult aTupleRes = null;

        ByteArrayOutputStream aOut = new ByteArrayOutputStream();

        try {
            this.mRepoConn = this.mRepo.getConnection();

            TupleQuery aTupleQuery = this.mRepoConn.prepareTupleQuery(QueryLanguage.SPARQL, theQuery);
            aTupleRes = aTupleQuery.evaluate();

            try {
                // A MIME type that QueryResultIO cannot map falls back to SPARQL/XML. For example,
                // "application/sparql-results+json" yields JSON, while an unknown type yields XML.
                QueryResultIO.writeTuple(aTupleRes, QueryResultIO.getWriterFormatForMIMEType(theMIMEType).orElse(TupleQueryResultFormat.SPARQL), aOut);
                aSerializedOut = aOut.toString();
            } catch (Exception e) {
                System.out.printf("--> Got Exception: %s%n", e.getMessage());
                Throwables.propagate(e);
            } finally {
                aTupleRes.close();
            }
        } catch (Exception e) {
            System.out.printf("--> Got Exception: %s%n", e.getMessage());
            Throwables.propagate(e);
        } finally {
            if (mRepoConn != null) {
                mRepoConn.close();
                mRepoConn = null;
            }
        }
        return aSerializedOut;

    }


    public TupleQueryResult queryTuples(String theQuery) {
        return null;
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public String queryAsk(String theQuery) throws RepositoryException,
                                                   QueryEvaluationException,
                                                   MalformedQueryException {
        String aSerializedOut = "";
        boolean aBooleanRes;
        // Unlike the graph and tuple queries, there is no catch here: exceptions reach the caller
        // unwrapped, after the finally has closed the connection.
        try {
            this.mRepoConn = this.mRepo.getConnection();

            BooleanQuery aBooleanQuery = this.mRepoConn.prepareBooleanQuery(QueryLanguage.SPARQL, theQuery);
            aBooleanRes = aBooleanQuery.evaluate();

            // The result is the literal text "true" or "false".
            aSerializedOut = Boolean.toString(aBooleanRes);
        } finally {
            if (mRepoConn != null) {
                mRepoConn.close();
                mRepoConn = null;
            }
        }
        return aSerializedOut;
    }


    /**
     * @{inheritDoc}
     */
    public void insertStatements(Iterable<? extends Statement> theStatementIterator) throws RepositoryException {
        try {
            // Every insert opens and closes its own connection, just as the queries do.
            this.mRepoConn = this.mRepo.getConnection();
            this.mRepoConn.add(theStatementIterator);
        } finally {
            if (mRepoConn != null) {
                mRepoConn.close();
                mRepoConn = null;
            }
        }
    }


    /**
     * @{inheritDoc}
     */
    public void removeStatements(Iterable<? extends Statement> theStatementIterator) throws RepositoryException {
        try {
            this.mRepoConn = this.mRepo.getConnection();
            this.mRepoConn.remove(theStatementIterator);
        } finally {
            if (mRepoConn != null) {
                mRepoConn.close();
                mRepoConn = null;
            }
        }

    }


    /**
     * @{inheritDoc}
     */
    @Override
    public PrefixMapping getPrefixMapping() throws Exception {
        // The first call builds the cache on demand.
        if (this.mPrefixMappings == null) {
            initializeCache();
        }
        // Loads the mapping on first access and serves the cached copy afterwards. A loader
        // failure comes back from Guava wrapped in an ExecutionException.
        return this.mPrefixMappings.get(PrefixMappingCache.REPOSITORY);
    }


    /**
     * Uses its own local connection rather than mRepoConn, so loading prefixes never replaces or
     * closes the shared field.
     */
    private PrefixMapping loadRepositoryPrefixMapping() throws RepositoryException {
        PrefixMapping aPrefixMap = new PrefixMapping();
        RepositoryConnection aConn = null;
        try {
            aConn = this.mRepo.getConnection();
            RepositoryResult<Namespace> aRepRes = aConn.getNamespaces();
            while (aRepRes.hasNext()) {
                Namespace aNS = aRepRes.next();
                aPrefixMap.addMapping(aNS.getPrefix(), aNS.getName());
            }
        } finally {
            if (aConn != null) {
                aConn.close();
                aConn = null;
            }
        }
        return aPrefixMap;
    }


    @Override
    public String expandURI(String theQName) {
        // A null qname fails here with a NullPointerException carrying this message.
        Preconditions.checkNotNull(theQName, "The qname shouldn't be null");
        if (theQName != null) {
            try {
                PrefixMapping aPrefixMapping = getPrefixMapping();
                return aPrefixMapping.uri(theQName);
            } catch (Exception e) {
                e.printStackTrace();
                return theQName;
            }
        } else {
            throw new AssertionError();
        }
    }

    @Override
    public void shutDown(){
        // A shutdown failure is only printed. Both fields are still cleared, so later calls on
        // this handler find no repository.
        try {
            mRepo.shutDown();
        } catch (RepositoryException e) {
            e.printStackTrace();
        }
        mRepo = null;
        mRepoConn = null;
    }

    /**
     * Serialize Sesame Graph objects to JSON-LD
     * @param theGraph
     * @param theMapping
     * @return
     *        Returns the serialized graph as a JSON-LD string
     * @throws RDFHandlerException
     */
    private String serializeToJsonLD(Graph theGraph, PrefixMapping theMapping) throws RDFHandlerException {
        ByteArrayOutputStream aOutputStream = new ByteArrayOutputStream();
        JSONLDWriter aSerializer = new JSONLDWriter(aOutputStream);

        // startRDF must come before any namespace or statement is handed to the writer, and endRDF
        // after the last one, because endRDF is what completes the JSON-LD output.
        aSerializer.startRDF();

        // A null mapping emits no namespace declarations, so every IRI is written in full.
        if (theMapping != null) {
            for (String aPrefix : theMapping.getPrefixes()) {
                aSerializer.handleNamespace(aPrefix, theMapping.getNamespace(aPrefix));
            }
        }
        Iterator<Statement> aStatements = theGraph.iterator();
        while (aStatements.hasNext()) {
            aSerializer.handleStatement(aStatements.next());
        }

        aSerializer.endRDF();

        // Decoded with the platform default charset.
        return new String(aOutputStream.toByteArray());
    }

}
