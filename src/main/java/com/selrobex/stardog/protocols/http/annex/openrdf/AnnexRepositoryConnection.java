/*
 * Adapts a DatabaseConnection to the Sesame RepositoryConnection API. A local flag, set by begin
 * and cleared by commit or rollback, gates both of those calls. Statement reads are rewritten as
 * SPARQL SELECT queries, and their rows are turned back into Statements. Adds and removes wrap
 * each triple in a one-statement in-memory source. Namespace changes edit the collection returned
 * by the database connection's getNamespaces in place. Query preparation accepts only SPARQL, and
 * a null or empty base URI is replaced by "tag:stardog:api:". The database connection is opened in
 * the constructor and released by close.
 */
package com.selrobex.stardog.protocols.http.annex.openrdf;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.openrdf.query.SesameQueryUtils;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.stardog.Contexts;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.db.DatabaseConnection;
import com.selrobex.stardog.db.DatabaseConsistencyException;
import com.selrobex.stardog.db.DatabaseException;
import com.selrobex.stardog.query.Query;
import com.selrobex.stardog.security.StardogSecurityException;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import info.aduna.iteration.CloseableIteratorIteration;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openrdf.OpenRDFException;
import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.Update;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.openrdf.repository.base.AbstractRepositoryConnection;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a {@link org.openrdf.repository.RepositoryConnection} using the {@link DatabaseConnection} interface.
 */
public final class AnnexRepositoryConnection extends AbstractRepositoryConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(AnnexRepositoryConnection.class);

	/**
	 * The backing database instance to use.
	 */
	private DatabaseConnection mConnection;
	
	/**
	 * Tracks only transactions begun through this object. Commit and rollback are no-ops while it
	 * is false, and both reset it even when the database call throws.
	 */
	private boolean isInTx = false;

	protected AnnexRepositoryConnection(AnnexRepository theRepository) {
		super(theRepository);
		// Each repository connection opens its own database connection, which the constructor
		// acquires eagerly.
		mConnection = theRepository.openDatabaseConnection();
	}

	public void begin() throws RepositoryException {
		try {
			// The flag is set after mConnection.begin(), so it stays false if begin throws.
			mConnection.begin();
			isInTx = true;
		}
		catch (StardogSecurityException | DatabaseException e) {
			throw new RepositoryException(e);
		}
	}
	
	@Override
	public void close() throws RepositoryException {
		try {
			mConnection.close();
		}
		catch (DatabaseException | DatabaseConsistencyException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public void commit() throws RepositoryException {
		// Without a prior successful begin, commit returns silently and never reaches the
		// database.
		if (!isInTx){
			return;
		}

		try {
			mConnection.commit();
		}
		catch (StardogSecurityException | DatabaseConsistencyException | DatabaseException e) {
			// The cause is only logged. The thrown RepositoryException carries a fixed message
			// without the original exception.
			LOGGER.error("Commit failed", e);
			throw new RepositoryException("The commit failed.");
		}
		finally {
			// Reset in finally, so after a failed commit, isActive reports false and a later
			// rollback does nothing.
			isInTx = false;
		}
	}

	@Override
	public void exportStatements(final Resource theS, final IRI thePred, final Value theO, final boolean theIncludeInferred,
	                             final RDFHandler theHandler, final Resource... theContexts)
		throws RepositoryException, RDFHandlerException {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public RepositoryResult<Resource> getContextIDs() throws RepositoryException {
		throw new UnsupportedOperationException("Not implemented!");
	}

	@Override
	public String getNamespace(final String theStr) throws RepositoryException {
		Iterable<Namespace> aNamespaces = mConnection.getNamespaces();
		for (Namespace aNS : aNamespaces) {
			if (aNS.getPrefix().equals(theStr)) {
				return aNS.getName();
			}
		}
		return null;
	}


	@Override
	public void setNamespace(final String thePrefix, final String theNamespace) throws RepositoryException {
		final Iterator<Namespace> aIterator = mConnection.getNamespaces().iterator();
		while (aIterator.hasNext()) {
			final Namespace aNamespace = aIterator.next();
			if (aNamespace.getPrefix().equals(thePrefix) && !aNamespace.getName().equals(theNamespace)) {
				aIterator.remove();
			}
		}
		if (Map.class.isAssignableFrom(mConnection.getNamespaces().getClass())) {
			Map<String, Namespace> aNamespaces = (Map)mConnection.getNamespaces();
			aNamespaces.put(thePrefix, Values.namespace(thePrefix, theNamespace));
		}
		else if (List.class.isAssignableFrom(mConnection.getNamespaces().getClass())) {
			List<Namespace> aNamespaces = (List)mConnection.getNamespaces();
			aNamespaces.add(Values.namespace(thePrefix, theNamespace));
		}
	}

	@Override
	public void clearNamespaces() throws RepositoryException {
		final Iterator<Namespace> aIterator = mConnection.getNamespaces().iterator();
		while (aIterator.hasNext()) {
			// Empties the namespace collection entry by entry through its own iterator, changing
			// the connection's collection directly.
			aIterator.remove();
		}
	}

	@Override
	public void removeNamespace(final String thePrefix) throws RepositoryException {
		// Removes every entry whose prefix equals the argument, not only the first one.
		Iterables.removeIf(mConnection.getNamespaces(), aNamespace -> aNamespace.getPrefix().equals(thePrefix));
	}

	@Override
	public RepositoryResult<Namespace> getNamespaces() throws RepositoryException {
		return new RepositoryResult<>(new CloseableIteratorIteration<>(mConnection.getNamespaces().iterator()));
	}

	@Override
	public RepositoryResult<Statement> getStatements(final Resource theSubj, final IRI thePred, final Value theObj, final boolean theIncludeInferred, final Resource... theContexts) throws RepositoryException {
		try {
			// No contexts means a single query over Contexts.ALL.
			if (theContexts == null || theContexts.length == 0) {
				final CloseableIterator<Statement> aStatements = getStatementsFor(theSubj, thePred, theObj, Contexts.ALL);
				// Overridden so that closing the RepositoryResult also closes the underlying query
				// iterator. The finally block closes it even if the superclass close throws.
				return new RepositoryResult<>(new CloseableIteratorIteration<Statement, RepositoryException>(aStatements) {
					@Override
					protected void handleClose() throws OpenRDFException {
						try {
							super.handleClose();
						}
						finally {
							aStatements.close();
						}
					}
				});
			}
			else {
				// One query per context, concatenated in argument order. All queries are run
				// before any result is read; if one fails, those already run are closed.
				final List<Iterator<Statement>> aIters = Lists.newArrayList();
				try {
					for (Resource aContext : theContexts) {
						aIters.add(getStatementsFor(theSubj, thePred, theObj, aContext));
					}
				}
				catch (RuntimeException e) {
					// Closes the iterators gathered so far before rethrowing, so queries that
					// already ran are not left open.
					CloseableIterator.concat(aIters).close();
					throw e;
				}

				final CloseableIterator<? extends Statement> aStatements = CloseableIterator.concat(aIters);
				return new RepositoryResult<>(new CloseableIteratorIteration<Statement, RepositoryException>(aStatements) {
					@Override
					protected void handleClose() throws OpenRDFException {
						try {
							super.handleClose();
						}
						finally {
							aStatements.close();
						}
					}
				});
			}

		}
		catch (StardogException | MalformedQueryException | QueryEvaluationException e) {
			// Logs the cause and throws a RepositoryException with a fixed message that does not
			// carry the cause.
			LOGGER.error("Get statements failure", e);
			throw new RepositoryException("There was an error while getting statements");
		}
	}

	@Override
	public boolean isActive() throws RepositoryException {
		// Reports only this object's own flag, not the state of the database connection.
		return isInTx;
	}

	@Override
	public BooleanQuery prepareBooleanQuery(final QueryLanguage theQueryLanguage, final String theQuery, final String theBaseUri) throws RepositoryException, MalformedQueryException {
		// checkArgument throws IllegalArgumentException for any language other than SPARQL, before
		// the database is contacted.
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

		return new AnnexBooleanQuery(mConnection.ask(theQuery, Strings.isNullOrEmpty(theBaseUri) ? "tag:stardog:api:" : theBaseUri));
	}

	@Override
	public GraphQuery prepareGraphQuery(final QueryLanguage theQueryLanguage, final String theQuery, final String theBaseUri) throws RepositoryException, MalformedQueryException {
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

		return new AnnexGraphQuery(mConnection.graph(theQuery, Strings.isNullOrEmpty(theBaseUri) ? "tag:stardog:api:" : theBaseUri));
	}

	@Override
	public TupleQuery prepareTupleQuery(final QueryLanguage theQueryLanguage, final String theQuery, final String theBaseUri) throws RepositoryException, MalformedQueryException {
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

		return new AnnexTupleQuery(mConnection.select(theQuery, Strings.isNullOrEmpty(theBaseUri) ? "tag:stardog:api:" : theBaseUri));
	}

	@Override
	public org.openrdf.query.Query prepareQuery(final QueryLanguage theQueryLanguage, final String theQuery, final String theBaseUri)
		throws RepositoryException, MalformedQueryException {
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

		String aBase = Strings.isNullOrEmpty(theBaseUri) ? "tag:stardog:api:" : theBaseUri;

		// The query is parsed with the resolved base URI first. The wrapper is then chosen from
		// the raw query text: SELECT becomes a tuple query, GRAPH and DESCRIBE become graph
		// queries, and ASK becomes a boolean query. Any other type throws.
		Query parsedQuery = mConnection.createQuery(theQuery, aBase);

		switch (SPARQLUtil.getType(theQuery)) {
			case SELECT:
				return new AnnexTupleQuery(parsedQuery);
			case GRAPH:
			case DESCRIBE:
				return new AnnexGraphQuery(parsedQuery);
			case ASK:
				return new AnnexBooleanQuery(parsedQuery);
			default:
				throw new UnsupportedOperationException("Unknown or unsupported query type");
		}
	}

	@Override
	public Update prepareUpdate(final QueryLanguage theQueryLanguage, final String theQuery, final String theBaseUri) throws RepositoryException, MalformedQueryException {
		Preconditions.checkArgument(theQueryLanguage.equals(QueryLanguage.SPARQL), "Only SPARQL queries are supported");

		String aBase = Strings.isNullOrEmpty(theBaseUri) ? "tag:stardog:api:" : theBaseUri;
		return new AnnexUpdate(mConnection.update(theQuery, aBase));
	}

	@Override
	public void rollback() throws RepositoryException {
		if (!isInTx){
			return;
		}

		try {
			mConnection.rollback();
		}
		catch (StardogSecurityException | DatabaseConsistencyException | DatabaseException e) {
			LOGGER.error("Rollback failed.", e);
			throw new RepositoryException(e);
		}
		finally {
			isInTx = false;
		}
	}

	@Override
	public long size(final Resource... theContexts) throws RepositoryException {
		// Only the size of the whole database is available. Passing any context throws
		// UnsupportedOperationException.
		if (theContexts != null && theContexts.length != 0) {
			throw new UnsupportedOperationException();
		}

		try {
			return mConnection.size();
		}
		catch (StardogSecurityException | DatabaseException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected void addWithoutCommit(final Resource theS, final IRI thePred, final Value theO, final Resource... theContexts) throws RepositoryException {
		try {
			// With no contexts, one statement is added without a context. Otherwise there is one
			// add call per context. For example, two contexts mean two calls, and a failure on the
			// second leaves the first already added to the connection.
			if (theContexts == null || theContexts.length == 0) {
				mConnection.add(MemoryStatementSource.of(Models2.newModel(Values.statement(theS, thePred, theO))));
			}
			else {
				for (Resource aContext : theContexts) {
					mConnection.add(MemoryStatementSource.of(Models2.newModel(Values.statement(theS, thePred, theO, aContext))));
				}
			}
		}
		catch (StardogSecurityException | DatabaseConsistencyException | DatabaseException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	protected void removeWithoutCommit(final Resource theS, final IRI thePred, final Value theO, final Resource... theContexts) throws RepositoryException {
		try {
			if (theContexts == null || theContexts.length == 0) {
				// Mirrors addWithoutCommit: one remove call with no context, or one call per given
				// context, in argument order.
				mConnection.remove(MemoryStatementSource.of(Models2.newModel(Values.statement(theS, thePred, theO))));
			}
			else {
				for (Resource aContext : theContexts) {
					mConnection.remove(MemoryStatementSource.of(Models2.newModel(Values.statement(theS, thePred, theO, aContext))));
				}
			}
		}
		catch (StardogSecurityException | DatabaseException | DatabaseConsistencyException e) {
			throw new RepositoryException(e);
		}
	}

	private CloseableIterator<Statement> getStatementsFor(final Resource theSubject, final IRI thePredicate, final Value theObject, final Resource theContext)
			throws StardogSecurityException, QueryEvaluationException, MalformedQueryException {
		// Builds a SELECT binding ?s ?p ?o ?g inside the given graph. A null context reads the
		// default graph through a plain group, leaving ?g unbound.
		StringBuffer aQueryBuffer = new StringBuffer("select ?s ?p ?o ?g\n");
		if (theContext != null) {
			// select the relevant data from the GRAPH:
			aQueryBuffer.append("from named").append(SesameQueryUtils.getARQSPARQLQueryString(theContext)).append("\n");
		}
		aQueryBuffer.append("where {\n");
		aQueryBuffer.append(theContext != null ? " graph ?g {\n" : " {\n");

		appendSPO(theSubject, thePredicate, theObject, aQueryBuffer);

		aQueryBuffer.append("}\n");
		aQueryBuffer.append("}\n");

		// The generated query has no prefixes, so it is passed a null base URI.
		Query<TupleQueryResult> aQuery = mConnection.select(aQueryBuffer.toString(), null);
		// The tuple result is wrapped so that closing the returned iterator also closes the query
		// result.
		return new SPOGQueryResultToStatements(aQuery.execute());
	}

	private void appendSPO(final Resource theSubject, final IRI thePredicate, final Value theObject, final StringBuffer theQueryBuffer) {
		// Each non-null term adds an equality filter, and each null term stays a wildcard. For
		// example, a subject alone yields a single filter on ?s followed by the pattern ?s ?p ?o.
		// The subject and object use the ARQ string form, while the predicate uses the plain
		// SPARQL form.
		if (theSubject != null) {
			theQueryBuffer.append("filter(?s = ").append(SesameQueryUtils.getARQSPARQLQueryString(theSubject)).append("). ");
		}
		if (thePredicate != null) {
			theQueryBuffer.append("filter(?p = ").append(SesameQueryUtils.getSPARQLQueryString(thePredicate)).append("). ");
		}
		if (theObject != null) {
			theQueryBuffer.append("filter(?o = ").append(SesameQueryUtils.getARQSPARQLQueryString(theObject)).append("). ");
		}
		theQueryBuffer.append(" ?s ?p ?o.");
	}

	/**
	 * Adapts the rows of a query that binds ?s ?p ?o ?g into Statements, one row per Statement.
	 */
	private static class SPOGQueryResultToStatements extends AbstractIterator<Statement> implements CloseableIterator<Statement> {
		private final TupleQueryResult mResult;

		public SPOGQueryResultToStatements(final TupleQueryResult theTupleQueryResult) {
			mResult = theTupleQueryResult;
		}

		@Override
		public void close() {
			try {
				mResult.close();
			}
			catch (QueryEvaluationException e) {
				throw new StardogException(e);
			}
		}

		@Override
		protected Statement computeNext() throws StardogException {
			try {
				if (!mResult.hasNext()) {
					return endOfData();
				}

				BindingSet aBinding = mResult.next();
				return Values.statement((Resource) aBinding.getValue("s"), (IRI) aBinding.getValue("p"), aBinding.getValue("o"), (Resource) aBinding.getValue("g"));
			}
			catch (QueryEvaluationException e) {
				throw new StardogException(e);
			}
		}
	}
}
