package com.selrobex.collections.stardog;

import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.SPARQLBuilder;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.AbstractCollection;
import com.selrobex.jsonld.types.IRI;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection implementation for the Stardog database.
 */
public final class StardogGraphCollection extends AbstractCollection implements DBCollection {

	/**
	 * Collection bound to a single named graph. Its name is the graph IRI string.
	 */
	static Logger mLog = LoggerFactory.getLogger(StardogGraphCollection.class);
	
	private final IRI mGraphIRI; 
	private StardogDB mDBref; // maintain connection to db
	
	
	protected StardogGraphCollection(IRI theGraphIRI, StardogDB theDB) {
		super(theGraphIRI.stringValue());
		this.mDBref = theDB;
		this.mGraphIRI = theGraphIRI;				
	}
	

	@Override
	protected void doInsert(Map<String, Boolean> theOptions, LDObject... theLDObjects) throws CollectionsException {
		// Ids are ensured before the duplicate checks, so objects without an id get one first.
		// Objects already inserted in this session or already present in the graph are skipped, so
		// insert never overwrites. All remaining statements go to the graph in one call.
		Preconditions.checkState(isValid , new IllegalStateException("Collection no longer valid"));

		List<Statement> allStatements = null;
		try {

			// maintain list of all statements that will have to be inserted 
			allStatements = Lists.newArrayList();

			for (LDObject aLO : theLDObjects) {

				// check if there is a default namespace defining the given object id. then ensure that if there is an id present it complies with this default namespace. otherwise we use a default namespace for ensuring the id
				if ( (aLO.getContextMap() != null) && aLO.getContextMap().containsKey("") ) {
					String aDefaultNs = ((IRI) aLO.getContextMap().get("")).toString();
					aLO.setId(Utilities.ensureIdWithNamespace(aLO, aDefaultNs));
				} else {
					aLO.setId(Utilities.ensureId(aLO));
				}

				// check if insert already happened in this session
				if (mInserted.contains(aLO.getId())) {
					continue;
				}
				// check if collection already contains an object with the provided subject id
				if (mDBref.getConnection().existsSubject(aLO.getId(), this.mGraphIRI)) {
					continue;
				}


				// Recorded only after both checks pass, so a skipped object is not counted as
				// inserted.
				mInserted.add(aLO.getId());

				// add all statements from the current ld object to the global list
				allStatements.addAll(getStatementsFrom(aLO, true));
			}

			// we do a single insert for the complete collection of ld objects
			
			mDBref.getConnection().insertProperties(allStatements, this.mGraphIRI);

		} catch (CollectionsException e) {
			mLog.error("Error while doing insert.", e);
			throw e;
		}

	}

	
	
	@Override
	protected void doUpdate(LDObject...theLDObjects) throws CollectionsException {
	
		// Unlike insert, there is no validity check and no existence check here. Objects are only
		// deduplicated against earlier updates in this session, then sent in one call.
		try {
			List<Statement> allStatements = Lists.newArrayList();
						
			for (LDObject aLO : theLDObjects) {
										
				// check if there is a default namespace defining the given object id. then ensure that if there is an id present it complies with this default namespace. otherwise we use a default namespace for ensuring the id
				if ( (aLO.getContextMap() != null) && aLO.getContextMap().containsKey("") ) {
					String aDefaultNs = ((IRI) aLO.getContextMap().get("")).toString();
					aLO.setId(Utilities.ensureIdWithNamespace(aLO, aDefaultNs));
				} else {
					aLO.setId(Utilities.ensureId(aLO));
				}
				
				// check if update already happened in this session
				if (mUpdated.contains(aLO.getId())) {
					continue;
				}
				mUpdated.add(aLO.getId());
	
				allStatements.addAll(getStatementsFrom(aLO, false));
				
			}
			// we do a single update for the complete collection of ld objects
					
			mDBref.getConnection().updateProperties(allStatements, this.mGraphIRI);
			
		} catch (CollectionsException e) {
			mLog.error("Error while doing update.", e);
			throw e;
		}

	}
	
	
	/**
	 * Objects with an id already in the graph are updated; all others, including those without an
	 * id, are inserted and get an id there. Inserts run before updates.
	 */
	@Override
	public void upsert(LDObject... theLDObjects) throws CollectionsException {
		Preconditions.checkState(isValid , new IllegalStateException("Collection no longer valid"));

		List<LDObject> toInsert = Lists.newArrayList();
		List<LDObject> toUpdate = Lists.newArrayList();
		
		for (LDObject aLO : theLDObjects) {
			// One existence query per object that has an id.
			if ((aLO.getId() != null) && mDBref.getConnection().existsSubject(aLO.getId(),this.mGraphIRI)) {
				toUpdate.add(aLO);
			} else {
				toInsert.add(aLO);
			}	
		}
		
		this.insert(toInsert.toArray(new LDObject[0]));
		this.update(toUpdate.toArray(new LDObject[0]));
		
	}
	
	@Override
	public DBCursor find(LDObject theSelector) throws CollectionsException {
		
		Preconditions.checkState(isValid , new IllegalStateException("Collection no longer valid"));
		// create new cursor and pass this collection object to it
		try {
			// The cursor is restricted to this collection's graph.
			return new StardogDBCursor(theSelector, this.mDBref).useGraph(this.mGraphIRI);
		} catch (Throwable t) {
			mLog.error("Error while creating DB cursor.",t);
			throw new CollectionsException(t);
		}
	}


	@Override
	public long count(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid , new IllegalStateException("Collection no longer valid"));

		DBConnection aConn = this.mDBref.getConnection();

		long aCount = 0;
		
		String aSPARQLQuery = null;
		

		StardogCursor<TupleQueryResult, BindingSet> aCursor = null;

		
		try {
			// Without a selector, every row from the graph is counted.
			if (theSelector == null) {
				aSPARQLQuery = SPARQLBuilder.createInstance().from(this.mGraphIRI).renderQuery();
			} else {
				aSPARQLQuery = SPARQLBuilder.createInstance().addFilter(theSelector).from(this.mGraphIRI).renderQuery();
			}

			aCursor = aConn.executeTupleQuery(aSPARQLQuery);
			while (aCursor.hasNext()) {
				aCursor.next();
				aCount++;
			}

		} catch (CollectionsException e) {
			mLog.error("Error while retrieving count.", e);
			throw e;
		} finally {
			if (aCursor != null) {
				aCursor.close();
				aCursor = null;
			}
		}
		
				
		return aCount;
	}


	@Override
	public void remove(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid , new IllegalStateException("Collection no longer valid"));

		DBCursor aCursor = null;
		List<URI> allSubjects = Lists.newArrayList();

		try {
			// collect all subjects to be removed
			try {
				// if a selector is given we check if it contains an object id so that we can directly remove the object from the database. Otherwise we need to find all objects matching the filter first
				if ((theSelector != null) && theSelector.hasId()) {
					allSubjects.add(theSelector.getId());						
				} else {
					aCursor = this.find(theSelector);
					while (aCursor.hasNext()) {
						LDObject anObj = aCursor.next();
						allSubjects.add(anObj.getId());				
					}				
				}
			} finally {
				if (aCursor != null) {
					try { 
						// A failed close is ignored so the collected subjects are still removed.
						aCursor.close();
					} catch (IOException e) { }
					aCursor = null;
				}
			}

			// pass collected subjects for deletion to the connection
			mDBref.getConnection().removeSubjects(allSubjects, this.mGraphIRI);
		} catch (CollectionsException e) {
			mLog.error("Error while removing objects.", e);
			throw e;
		}
	}

	/**
	 * Collects every subject in the graph, removes them, then marks the collection invalid. If
	 * removal throws, isValid stays true and the collection remains usable.
	 */
	@Override
	public void drop() throws CollectionsException {
		Preconditions.checkState(isValid , new IllegalStateException("Collection no longer valid"));
		
		List<URI> allSubjectsInCol = Lists.newArrayList();
		DBCursor aCursor = null;
		
		try {
			try {
				aCursor = this.find();
				while(aCursor.hasNext()) {
					LDObject anObj = aCursor.next();
					allSubjectsInCol.add(anObj.getId());				
				}
			} finally {
				if (aCursor != null) {
					try { 
						aCursor.close();
					} catch (IOException e) { }
					aCursor = null;
				}
			}
			mDBref.getConnection().removeSubjects(allSubjectsInCol, this.mGraphIRI);
			isValid = false;
		} catch (CollectionsException e) {
			mLog.error("Error while drping objects.", e);
			throw e;
		}
	}

	/**
	 * 
	 * @param theGraph
	 *            the graph in RDF store the collection refers to
	 * @param theDB
	 *            database the collection uses
	 * @return collection newly created with given graph and database
	 */
	static StardogGraphCollection getInstance(IRI theGraph, StardogDB theDB) {
		// Creates a new instance on every call; instances are not cached.
		return new StardogGraphCollection(theGraph, theDB);

	}

}
