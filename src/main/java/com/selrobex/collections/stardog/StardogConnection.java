/*
 * Wraps an RDF repository so that most reads and writes open their own short-lived repository
 * connection, work inside a manual transaction, commit or roll back, and close it again, with
 * repository failures rethrown as CollectionsException. An instance is built either from a ready
 * Repository or through the static open factory, which assembles a Stardog repository from
 * address, database name, options, reasoning and credentials. Both routes go through
 * setRepository, which initializes the repository and raises the open flag. Tuple queries differ:
 * their connection is handed to a StardogCursor and kept in a shared list until
 * closeOpenConnections closes it. close shuts the whole repository down and clears the flag.
 */
package com.selrobex.collections.stardog;

import com.selrobex.collections.DBConnection;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.common.base.Options;
import com.selrobex.stardog.api.ConnectionConfiguration;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.selrobex.stardog.sesame.StardogRepository;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import info.aduna.iteration.Iterations;

import java.util.List;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.RepositoryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Stardog connection, used by {@link StardogDB}
 */
public final class StardogConnection implements DBConnection {

	/**
	 * Assigned by setRepository only after initialize succeeds; every operation takes its
	 * connections from it.
	 */
	private Repository mRepo;
	/**
	 * Holds connections that executeTupleQuery handed to cursors. Being copy-on-write,
	 * closeOpenConnections can remove entries while it iterates, and adds from new queries do not
	 * disturb a loop already running.
	 */
	private List<RepositoryConnection> mOpenConns;
	/**
	 * True after a successful initialize; false after a failed one or after close. isOpen reports
	 * it unchanged.
	 */
	private boolean mOpen = false;
	static Logger mLog = LoggerFactory.getLogger(StardogConnection.class);

	
	/**
	 * Both the public constructor and open() go through here, so the connection list exists before
	 * any query can add to it.
	 */
	private StardogConnection(){
		mOpenConns = Lists.newCopyOnWriteArrayList();
	}

	/**
	 * Initializes the repository at once; a failure is logged and wrapped, so a constructed
	 * instance always has an initialized repository.
	 */
	public StardogConnection(Repository theRepo) throws CollectionsException {
		this();
		try {
			this.setRepository(theRepo);
		} catch (RepositoryException re){
			mLog.error("Error trying to initialize StardogConnection repository");
			throw new CollectionsException(re);
		}
	}

	private StardogConnection setOpen(boolean theFlag){
		mOpen = theFlag;
		return this;
	}
	
	/**
	 * Initialize runs before the flag and field are set. If it throws, mRepo keeps its old value
	 * (null on a new instance), the flag is false and the exception goes back to the caller to
	 * wrap.
	 */
	private StardogConnection setRepository(Repository theRepo) throws RepositoryException{
		try {
			theRepo.initialize();
			setOpen(true);
			mRepo = theRepo;
			return this;
		} catch (RepositoryException re){
			setOpen(false);
			throw re;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#isOpen()
	 */
	@Override
    public final boolean isOpen() {
		return mOpen;
	}
	
	/**
	 * The repository address is the server address text, a slash and the database name; an address
	 * printing as "A" with name "docs" gives "A/docs".
	 */
	public static StardogConnection open(StardogServerAddress theAddress, StardogCredentials theCredentials, Options theOptions, ReasoningType theReasoningType, String theDBName) throws CollectionsException {
		StardogConnection newConn = new StardogConnection();
		Repository aRepo = new StardogRepository(ConnectionConfiguration.from(theAddress.toString() + "/" + theDBName)
						   .with(theOptions)
						   .reasoning(theReasoningType)
						   .credentials(theCredentials.getUsername(), theCredentials.getPassword()));
		
		try {
			newConn.setRepository(aRepo);
			return newConn;
		} catch (RepositoryException re) {
			mLog.error("Error trying to initialize StardogConnection repository: " + theDBName);
			throw new CollectionsException(re);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#close()
	 */
	@Override
    public final void close() throws CollectionsException {

		// A second close, or a close on a never-opened instance, does nothing. If shutDown throws,
		// mOpen stays true, so close can be called again.
		if (this.isOpen()) {
			try {
				mRepo.shutDown();
				mOpen = false;
			} catch (RepositoryException re) {
				mLog.error("Got RepositoryException trying to close the StardogConnection");
				throw new CollectionsException(re);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#closeOpenConnections()
	 */
	@Override
	public void closeOpenConnections() throws CollectionsException{
		try {
			// The copy-on-write iterator walks a snapshot, so removing inside the loop is allowed.
			// A close that throws ends the loop, leaving that connection and any later ones in the
			// list.
			for (RepositoryConnection aConn : mOpenConns){
				aConn.close();
				mOpenConns.remove(aConn);
			}
		} catch (RepositoryException e) {
			throw new CollectionsException(e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#executeTupleQuery(java.lang.String)
	 */
	@Override
	public StardogCursor<TupleQueryResult, BindingSet> executeTupleQuery(String theQuery) throws CollectionsException {
		// Null or empty text fails with IllegalArgumentException before any repository connection
		// is taken.
		Preconditions.checkArgument(theQuery != null && theQuery.length()>0, "Query must be a non empty value");
		RepositoryConnection aRepoConn;
		TupleQuery aTupleQuery;
		try {
			aRepoConn = mRepo.getConnection();
			try {
				aTupleQuery = aRepoConn.prepareTupleQuery(QueryLanguage.SPARQL, theQuery);
				// The repository connection goes to the cursor and is not closed here. It has to
				// stay open while the result is read, and closeOpenConnections can close it too.
				StardogCursor<TupleQueryResult, BindingSet> aCursor = new StardogCursor<TupleQueryResult, BindingSet>(aRepoConn, aTupleQuery.evaluate());
				// Recorded only after evaluate succeeds, so the list holds only connections that
				// belong to a live cursor.
				mOpenConns.add(aRepoConn);
				return aCursor;
			} catch (RuntimeException e) {
				// A query that fails to parse or evaluate releases its connection here.
				aRepoConn.close();
				throw e;
			}
		} catch (RepositoryException re){
			throw new CollectionsException(re);
		} catch (MalformedQueryException e) {
			throw new CollectionsException(e);
		} catch (QueryEvaluationException e) {
			throw new CollectionsException(e);
		}

	}
	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#queryProperty(org.openrdf.model.URI, org.openrdf.model.URI, org.openrdf.model.Resource[])
	 */
	@Override
    public List<Statement> queryProperty(URI theSubject, URI theProperty, Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		List<Statement> aList = Lists.newArrayList();
		
		try {
			aRepoConn = mRepo.getConnection();
			// With autocommit off, the rollback in the catch below can undo the work of this
			// connection.
			aRepoConn.setAutoCommit(false);
			
			// A null object and includeInferred false select every explicit value of the property
			// for the subject in the given graphs; with no graphs given, Sesame searches all
			// contexts.
			RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theSubject, theProperty, null, false, theNGraphs);
			try {
				while (aStatementMatch.hasNext()) {
					aList.add(aStatementMatch.next());
				}
				
				// The statements are copied into the list before both finally blocks close the
				// result and the connection, so the returned list stays usable afterwards.
				return aList;
			}
			finally {
				if (aStatementMatch != null) {
					aStatementMatch.close();
				}
			}
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();	
				}
				catch (RepositoryException e) {
					
				}
				aRepoConn = null;
			}
		} 
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#insertProperty(org.openrdf.model.Resource, org.openrdf.model.URI, org.openrdf.model.Value, org.openrdf.model.Resource[])
	 */
	@Override
	public void insertProperty(Resource theSubject, URI theProperty, Value theVal, Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		
		try {
			aRepoConn = mRepo.getConnection();
			aRepoConn.setAutoCommit(false);
			
			aRepoConn.add(theSubject, theProperty, theVal, theNGraphs);
			aRepoConn.commit();
		} 
		catch (Throwable t) {
			t.printStackTrace();
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} 
			catch (RepositoryException e) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}
		
	}
	
    /*
    * @see com.selrobex.collections.DBConnection#insertProperty (org.openrdf.model.Statement)
    */
    @Override
    public void insertProperty(Statement theStmt) throws CollectionsException {
		Preconditions.checkNotNull(theStmt, "Statement must not be null");
		// The statement's own context becomes the only graph. A null context arrives as a
		// one-element array holding null, which Sesame reads as the unnamed graph.
		this.insertProperty(theStmt.getSubject(), theStmt.getPredicate(), theStmt.getObject(), theStmt.getContext());
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#insertProperties(java.util.List, org.openrdf.model.Resource[])
	 */
	@Override
	public void insertProperties(List<Statement> theStmts, Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		
		// An empty list returns without taking a connection.
		if (theStmts.size()==0) {
			return;
		}
		
		try {
			aRepoConn = mRepo.getConnection();
			aRepoConn.setAutoCommit(false);
		
			aRepoConn.add(theStmts, theNGraphs);
			aRepoConn.commit();
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#upsertProperty(org.openrdf.model.URI, org.openrdf.model.URI, org.openrdf.model.Value, org.openrdf.model.Resource[])
	 */
	@Override
	public void upsertProperty(URI theSubject, URI theProperty, Value theVal, Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		try {
			aRepoConn = mRepo.getConnection();
			aRepoConn.setAutoCommit(false);
			
			RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theSubject, theProperty, null, false, theNGraphs);
			try {
				// Iterations.asList drains the match completely before remove runs. Removal and
				// addition share one commit: stored values 1 and 2 for s/p followed by an upsert
				// of 3 leave only 3, and with no stored value 3 is simply added.
				aRepoConn.remove(Iterations.asList(aStatementMatch), theNGraphs);
				aRepoConn.add(theSubject, theProperty, theVal, theNGraphs);
				aRepoConn.commit();
			}
			finally {
				if (aStatementMatch != null) {
					aStatementMatch.close();
				}
			}
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#updateProperty(org.openrdf.model.URI, org.openrdf.model.URI, org.openrdf.model.Value, org.openrdf.model.Resource[])
	 */
	@Override
    public void updateProperty(URI theSubject, URI theProperty, Value theVal, Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		try {
			aRepoConn = mRepo.getConnection();
			aRepoConn.setAutoCommit(false);
			
			RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theSubject, theProperty, null, false, theNGraphs);
			try {
				// Unlike upsertProperty, nothing is added when the subject has no value for the
				// property; the commit then closes an empty transaction.
				if (aStatementMatch.hasNext()) {
					aRepoConn.remove(Iterations.asList(aStatementMatch), theNGraphs);
					aRepoConn.add(theSubject, theProperty, theVal, theNGraphs);
				}
				aRepoConn.commit();
			}
			finally {
				if (aStatementMatch != null) {
					aStatementMatch.close();
				}
			}
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}
	}

    /*
     * (non-Javadoc)
     * @see com.selrobex.collections.DBConnection#updateProperties(java.util.List, org.openrdf.model.Resource[])
     */
    @Override
    public void updateProperties(List<Statement> theStmtsInsert, Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		List<Statement> aPropsToRemove = Lists.newArrayList();
		
		if (theStmtsInsert.size()==0) {
			return;
		}
		
		try {
			aRepoConn = mRepo.getConnection();
			aRepoConn.setAutoCommit(false);
			
			if (theStmtsInsert.size()>0) {
				// The subject comes from the first statement only, and every statement of that
				// subject in the graphs is removed, whatever its predicate. Stored s p 1 and s q 2
				// with input [s p 5] leave only s p 5; input statements about other subjects are
				// added without removing their old values.
				Resource aSubject = theStmtsInsert.get(0).getSubject();
				
				RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(aSubject, (URI)null, null, false, theNGraphs);
				try {
					aPropsToRemove.addAll(Iterations.asList(aStatementMatch));
				}
				finally {
					if (aStatementMatch != null) {
						aStatementMatch.close();
					}
				}
				
				aRepoConn.remove(aPropsToRemove, theNGraphs);
				aRepoConn.add(theStmtsInsert, theNGraphs);
				aRepoConn.commit();
			}
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}
    }	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#removeProperty(org.openrdf.model.URI, org.openrdf.model.URI, org.openrdf.model.Resource[])
	 */
	@Override
    public void removeProperty(URI theSubject, URI theProperty, Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		
		try {
			aRepoConn = mRepo.getConnection();
			aRepoConn.setAutoCommit(false);
			
			RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theSubject, theProperty, null, false, theNGraphs);
			try {
			
				// Every value of the property goes; with no match an empty list is removed and the
				// commit still runs.
				aRepoConn.remove(Iterations.asList(aStatementMatch), theNGraphs);
				aRepoConn.commit();
			}
			finally {
				if (aStatementMatch != null) {
					aStatementMatch.close();
				}
			}
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}	
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#removeSubjects(java.util.List, org.openrdf.model.Resource[])
	 */
	@Override
    public void removeSubjects(List<URI> theSubjects, Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		List<Statement> aStatements = Lists.newArrayList();
		
		if (theSubjects.size()==0) {
			return;
		}
		
		try {
			aRepoConn = mRepo.getConnection();
			aRepoConn.setAutoCommit(false);
			
			// Statements for all subjects are gathered first, then removed under one commit, so a
			// failure rolls back the whole batch instead of stopping partway.
			for (URI aSubject : theSubjects) {
				RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(aSubject, (URI)null, null, false, theNGraphs);
				try {
					aStatements.addAll(Iterations.asList(aStatementMatch));	
				}
				finally {
					if (aStatementMatch != null) {
						aStatementMatch.close();
					}
				}
			}
			
			aRepoConn.remove(aStatements, theNGraphs);
			aRepoConn.commit();
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}	
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#existsSubject(org.openrdf.model.URI, org.openrdf.model.Resource[])
	 */
	@Override
	public boolean existsSubject(URI theURI, Resource... theGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		boolean aExistsFlag = false;
		
		try {
			aRepoConn = mRepo.getConnection();
			RepositoryResult<Statement> aStatementMatch = aRepoConn.getStatements(theURI, (URI)null, null, false, theGraphs);
			try {
				// Every matching statement is materialized just to test whether at least one
				// exists.
				aExistsFlag = (Iterations.asList(aStatementMatch).size() > 0);
				return aExistsFlag;
			}
			finally {
				if (aStatementMatch != null) {
					aStatementMatch.close();
				}
			}
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}			
	}

	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#removeAllFrom(org.openrdf.model.Resource[])
	 */
	@Override
	public void removeAllFrom(Resource... theNGraphs) throws CollectionsException {
		RepositoryConnection aRepoConn = null;
		try {
			aRepoConn = mRepo.getConnection();
			aRepoConn.setAutoCommit(false);
			// With no graphs given, Sesame clears every context, which is what removeAll relies
			// on.
			aRepoConn.clear(theNGraphs);
			aRepoConn.commit();
		} catch (Throwable t) {
			try {
				if (aRepoConn != null) aRepoConn.rollback();
			} catch (RepositoryException re) {
				
			}
			throw new CollectionsException(t);
		} finally {
			if (aRepoConn != null) {
				try {
					aRepoConn.close();
				}
				catch (RepositoryException re) {
					
				}
				aRepoConn = null;
			}
		}	
	}

	@Override
	public void removeAll() throws CollectionsException {
		// An empty varargs call clears the entire repository.
		this.removeAllFrom();
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.selrobex.collections.DBConnection#getNamespaces()
	 */
	@Override
    public Map<String, String> getNamespaces() throws CollectionsException {
		
		RepositoryConnection aRepoConnection = null;
		Map<String, String> aNamespacesMap = Maps.newHashMap();
		try {
			aRepoConnection = mRepo.getConnection();
			RepositoryResult<Namespace> aNamespaceRes = aRepoConnection.getNamespaces();
			
			try {
				while (aNamespaceRes.hasNext()) {
					Namespace aNS = aNamespaceRes.next();
					// Keys are prefixes and values namespace names; a repeated prefix keeps the
					// last one read.
					aNamespacesMap.put(aNS.getPrefix(), aNS.getName());
				}
			}
			finally {
				if (aNamespaceRes != null) {
					aNamespaceRes.close();
					aNamespaceRes = null;
				}
			}
		}		
		catch (Throwable t) {
			throw new CollectionsException(t);
		}
		
		finally {
			if (aRepoConnection != null) {
				try {
					aRepoConnection.close();
				}
				catch (RepositoryException e) {
						
				}
				aRepoConnection = null;
			}
		} 		
		
		// Returned only after the connection is closed; any failure throws instead of returning a
		// partial map.
		return aNamespacesMap;
	}
}
