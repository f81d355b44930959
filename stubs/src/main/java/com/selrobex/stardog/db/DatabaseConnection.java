package com.selrobex.stardog.db;

import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.stardog.Contexts;
import com.selrobex.stardog.Kernel;
import com.selrobex.stardog.query.Query;

import java.util.AbstractList;
import java.util.Collection;
import java.util.List;

import org.openrdf.model.IRI;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.query.BooleanQuery;
import org.openrdf.query.GraphQuery;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.SimpleDataset;
import org.openrdf.repository.RepositoryConnection;

/**
 * Stand-in for the database server's connection to one database, as the host hands it to a
 * plug-in: queries, updates, transactions and namespaces on the stand-in server's Sesame store.
 * A query naming {@link Contexts#ALL} as a named graph reads every graph, the default one
 * included.
 */
public final class DatabaseConnection {

	private final RepositoryConnection mConnection;

	public DatabaseConnection(RepositoryConnection theConnection) {
		mConnection = theConnection;
	}

	public void begin() {
		mConnection.begin();
	}

	public void commit() {
		mConnection.commit();
	}

	public void rollback() {
		mConnection.rollback();
	}

	public void close() {
		mConnection.close();
	}

	public long size() {
		return mConnection.size();
	}

	public void add(MemoryStatementSource theSource) {
		mConnection.add(theSource.statements());
	}

	/**
	 * Removes each statement from its own graph, the default graph when it has none.
	 */
	public void remove(MemoryStatementSource theSource) {
		for (Statement aStatement : theSource.statements()) {
			mConnection.remove(aStatement.getSubject(), aStatement.getPredicate(), aStatement.getObject(), aStatement.getContext());
		}
	}

	/**
	 * The database's namespaces; adding one to the list stores it in the database, removing one
	 * (through the iterator too) removes it from the database.
	 */
	public Collection<Namespace> getNamespaces() {
		final List<Namespace> aNamespaces = QueryResults.asList(mConnection.getNamespaces());
		return new AbstractList<Namespace>() {
			public Namespace get(int theIndex) {
				return aNamespaces.get(theIndex);
			}

			public int size() {
				return aNamespaces.size();
			}

			public void add(int theIndex, Namespace theNamespace) {
				aNamespaces.add(theIndex, theNamespace);
				mConnection.setNamespace(theNamespace.getPrefix(), theNamespace.getName());
			}

			public Namespace remove(int theIndex) {
				Namespace aNamespace = aNamespaces.remove(theIndex);
				mConnection.removeNamespace(aNamespace.getPrefix());
				return aNamespace;
			}
		};
	}

	public Query<TupleQueryResult> select(String theQuery, String theBase) {
		return () -> (TupleQueryResult) evaluate(prepare(theQuery, theBase), theQuery);
	}

	public Query<GraphQueryResult> graph(String theQuery, String theBase) {
		return () -> (GraphQueryResult) evaluate(prepare(theQuery, theBase), theQuery);
	}

	public Query<Boolean> ask(String theQuery, String theBase) {
		return () -> (Boolean) evaluate(prepare(theQuery, theBase), theQuery);
	}

	/**
	 * Parsed now, evaluated when executed.
	 */
	public Query<?> createQuery(String theQuery, String theBase) {
		final org.openrdf.query.Query aQuery = prepare(theQuery, theBase);
		return () -> evaluate(aQuery, theQuery);
	}

	public Query<Boolean> update(String theQuery, String theBase) {
		return () -> {
			mConnection.prepareUpdate(QueryLanguage.SPARQL, Kernel.withPrefixes(mConnection, theQuery), theBase).execute();
			return true;
		};
	}

	/**
	 * Plug-in connections have no reasoning: inferred statements are left out.
	 */
	private org.openrdf.query.Query prepare(String theQuery, String theBase) {
		org.openrdf.query.Query aQuery = mConnection.prepareQuery(QueryLanguage.SPARQL, Kernel.withPrefixes(mConnection, theQuery), theBase);
		aQuery.setIncludeInferred(false);
		return aQuery;
	}

	/**
	 * The query's result; a query naming {@link Contexts#ALL} reads every graph.
	 */
	private Object evaluate(org.openrdf.query.Query theQuery, String theText) {
		if (theText.contains("<" + Contexts.ALL + ">")) {
			SimpleDataset aAll = new SimpleDataset();
			for (Resource aGraph : QueryResults.asList(mConnection.getContextIDs())) {
				aAll.addNamedGraph((IRI) aGraph);
			}
			aAll.addNamedGraph(null);
			theQuery.setDataset(aAll);
		}
		if (theQuery instanceof TupleQuery) {
			return ((TupleQuery) theQuery).evaluate();
		} else if (theQuery instanceof GraphQuery) {
			return ((GraphQuery) theQuery).evaluate();
		}
		return ((BooleanQuery) theQuery).evaluate();
	}
}
