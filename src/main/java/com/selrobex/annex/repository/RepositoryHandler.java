package com.selrobex.annex.repository;

import com.selrobex.common.util.PrefixMapping;

import java.io.IOException;

import org.openrdf.model.Statement;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.UnsupportedQueryResultFormatException;
import org.openrdf.repository.RepositoryException;

/**
 * <p>
 * Interface for Repository implementations.
 * </p>
 * <p>
 * RepositoryHandler implementations take the Repository they will query and contain the logic to
 * perform querys, insert triples and delete statements.
 * </p>
 *
 */
public interface RepositoryHandler {


    /**
     * Returns true if the client is currently connected to a database, false otherwise
     *
     * @return True if the client is connected to a database, false otherwise.
     */
    public boolean isConnected();


    /**
     * Evaluates a SPARQL CONSTRUCT query and returns the query results in the specified RDF format
     *
     * @param theQuery SPARQL Query of type CONSTRUCT
     * @param theAcceptType content type. Specifies the returned serialization type
     * @throws RepositoryException
     * @throws MalformedQueryException
     * @throws QueryEvaluationException
     * @throws IOException
     */
    public String queryGraph(String theQuery, String theAcceptType, PrefixMapping theMapping) throws RepositoryException, MalformedQueryException, QueryEvaluationException, IOException;


    /**
     * Evaluates a SPARQL SELECT query and returns the query results in the specified tuple format
     *
     * @param theQuery SPARQL Query of type SELECT
     * @param theAcceptType Specifies the returned serialization type
     * @throws RepositoryException
     * @throws MalformedQueryException
     * @throws QueryEvaluationException
     * @throws TupleQueryResultHandlerException
     * @throws UnsupportedQueryResultFormatException
     * @throws IOException
     */
    public String queryTuples(String theQuery, String theAcceptType) throws RepositoryException, MalformedQueryException, QueryEvaluationException, TupleQueryResultHandlerException, UnsupportedQueryResultFormatException, IOException;


    /**
     * Evaluates a SPARQL ASK query and returns the query results in text/boolean
     *
     * @param theQuery SPARQL Query of type ASK
     * @throws RepositoryException
     * @throws QueryEvaluationException
     * @throws MalformedQueryException
     */
    public String queryAsk(String theQuery) throws RepositoryException, QueryEvaluationException, MalformedQueryException;


    /**
     * Inserts a list of statements to be used for queries
     *
     * @param theStatementIterator list of triples to insert
     * @throws RepositoryException if connection to repository failed
     */
    public void insertStatements(Iterable<? extends Statement> theStatementIterator) throws RepositoryException;


    /**
     * Remove all statements contained in the given Iterable
     *
     * @param theStatementIterator
     * @throws RepositoryException
     */
    public void removeStatements(Iterable<? extends Statement> theStatementIterator) throws RepositoryException;


    /**
     * Returns the prefix mapping for this dataset
     */
    public PrefixMapping getPrefixMapping() throws Exception;


    /**
     * Expand the URI for the specified curie
     *
     * @param theQName
     */
    public String expandURI(String theQName);

    /**
     * Releases the underlying repository. The handler is not meant to be queried after this.
     */
    public void shutDown();


}
