package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.stardog.StardogCursor;

import java.util.List;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;

/**
 * Representation of a connection on a database.
 *
 */
public interface DBConnection {
	/**
	 * The lifecycle methods come first. Query and update operations follow.
	 */
	boolean isOpen();

	void close() throws CollectionsException;

	/**
	 * This is declared separately from close, so other open connections can be closed without
	 * closing this one.
	 */
	void closeOpenConnections() throws CollectionsException;

	/**
	 * Results are returned as a cursor over binding sets rather than as a list.
	 */
	StardogCursor<TupleQueryResult, BindingSet> executeTupleQuery(String theQuery) throws CollectionsException;

	// property operations
	List<Statement> queryProperty(URI theSubject, URI thePredicate, Resource... theContexts) throws CollectionsException;

	/**
	 * Insert a predicate object into the store. Does not enforce subject exists, nor does it require that the object not exist.
	 */
	void insertProperty(Resource theSubject, URI thePredicate, Value theObject, Resource... theContexts)
			throws CollectionsException;

	/**
	 * The statement carries its own context, so this overload takes no separate context arguments.
	 */
	void insertProperty(Statement theStatement) throws CollectionsException;

	/**
	 * Insert a set of statements into the database.
	 */
	void insertProperties(List<Statement> theStatements, Resource... theContexts) throws CollectionsException;

	/**
	 * Replace/Insert a predicate object into the store.
	 */
	void upsertProperty(URI theSubject, URI thePredicate, Value theObject, Resource... theContexts)
			throws CollectionsException;

	/**
	 * The subject must be a URI here. insertProperty also accepts other Resources, such as blank
	 * nodes.
	 */
	void updateProperty(URI theSubject, URI thePredicate, Value theObject, Resource... theContexts)
			throws CollectionsException;

	void updateProperties(List<Statement> theStatements, Resource... theContexts) throws CollectionsException;

	void removeProperty(URI theSubject, URI thePredicate, Resource... theContexts) throws CollectionsException;

	/**
	 * Subjects are typed as URIs, so blank-node subjects cannot be passed.
	 */
	void removeSubjects(List<URI> subjects, Resource... theContexts) throws CollectionsException;

	boolean existsSubject(URI theSubject, Resource... theGraphs) throws CollectionsException;

	/**
	 * The graphs are given as varargs. removeAll, below, takes none.
	 */
	void removeAllFrom(Resource... theContexts) throws CollectionsException;

	void removeAll() throws CollectionsException;

	Map<String, String> getNamespaces() throws CollectionsException;
}
