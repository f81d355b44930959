/*
 * Exposes the stored objects that carry one RDF type as a collection in a Stardog database. Every
 * query path adds the collection's type IRI to the selector, so find, count and selector-based
 * remove only see objects of that type, and insert tags new top-level objects with it. Each write
 * first gathers RDF statements or subject IRIs for all given objects, then hands them to the
 * database connection in one call. After a successful drop the collection is marked invalid, and
 * doInsert, upsert, find, count, remove and drop then fail their isValid check.
 */
package com.selrobex.collections.stardog;

import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.SPARQLBuilder;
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

final public class StardogTypeCollection extends AbstractCollection implements DBCollection  {
	
	/**
	 * Shared by all instances; every catch block in this class logs here before rethrowing.
	 */
	static Logger mLog = LoggerFactory.getLogger(StardogTypeCollection.class);
	
	// instance vars
	private final IRI mRdfType;
	/**
	 * Source of the connection for every read and write, and of the builder used to make empty
	 * selectors.
	 */
	private StardogDB mDBref;
	
	// constructors
	private StardogTypeCollection(IRI theRdfType, StardogDB theDB) {
		// The type IRI's string form is passed to the base class as the collection's name.
		super(theRdfType.stringValue());
		mDBref = theDB;
		mRdfType = theRdfType;
	}
	
	/**
	 * Gives each object an id and skips ids already in mInserted or already present as a subject
	 * in the store. The statements of the rest go to insertProperties in a single call, which is
	 * made even when the list is empty.
	 */
	@Override
	protected void doInsert(Map<String, Boolean> theOptions, LDObject... theLDObjects) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));
		
		try {
			List<Statement> allStatements = Lists.newArrayList();
			for(LDObject aLO : theLDObjects) {
				// When the object's context maps the empty prefix to a namespace, the generated id
				// is placed in that namespace; otherwise a plain id is ensured.
				if(aLO.getContextMap()!=null && aLO.getContextMap().containsKey("")) {
					String aDefaultNs = aLO.getContextMap().get("").toString();
					aLO.setId(com.selrobex.collections.Utilities.ensureIdWithNamespace(aLO, aDefaultNs));
				}
				else {
					aLO.setId(com.selrobex.collections.Utilities.ensureId(aLO)); // first make sure we have an _id
				}
				// The id is recorded before its statements are built, so a second object with the
				// same id in the same call is dropped. For example, two objects with id ex:a yield
				// statements only for the first.
				if(!mInserted.contains(aLO.getId()) && !mDBref.getConnection().existsSubject(aLO.getId())) {
					mInserted.add(aLO.getId());
					// With the isNested option set to true, objects keep only their own types and
					// are not tagged with this collection's type; a missing option counts as not
					// nested.
					if(!theOptions.containsKey("isNested") || !theOptions.get("isNested")) {
						aLO.addType(mRdfType);
					}
					allStatements.addAll(getStatementsFrom(aLO, true));					
				}
			}
			mDBref.getConnection().insertProperties(allStatements);
		} catch (CollectionsException e) {
			mLog.error("Error while doing insert.", e);
			throw new CollectionsException(e);
		}
	}
	

	/**
	 * Ensures an id for each object, skips ids already in mUpdated, and writes the remaining
	 * statements in one updateProperties call. Unlike doInsert, it does not check whether the
	 * subject exists, does not add the collection type, and builds statements with the second
	 * argument false.
	 */
	@Override
	protected void doUpdate(LDObject... theLDObjects) throws CollectionsException {
		Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));
		try {
			List<Statement> allStatements = Lists.newArrayList();
			for(LDObject aLO : theLDObjects) {
				aLO.setId(com.selrobex.collections.Utilities.ensureId(aLO)); // first make sure we have an _id
				if(!mUpdated.contains(aLO.getId())) {
					mUpdated.add(aLO.getId());
					allStatements.addAll(getStatementsFrom(aLO, false));
				}
			}
			mDBref.getConnection().updateProperties(allStatements);
		} catch (CollectionsException e) {
			mLog.error("Error while doing update.", e);
			throw e;
		}
	}

	/**
	 * An object goes to update when its id already exists as a subject; all others go to insert,
	 * including objects with no id yet. Both calls are always made, possibly with empty arrays,
	 * and inserts run before updates.
	 */
	@Override
	public void upsert(LDObject... theLDObjects) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));
		
		List<LDObject> toInsert = Lists.newArrayList();
		List<LDObject> toUpdate = Lists.newArrayList();

		for (LDObject aLO: theLDObjects) {
			if (aLO.getId()!=null && mDBref.getConnection().existsSubject(aLO.getId())) {
				toUpdate.add(aLO);
			} else {
				toInsert.add(aLO);
			}
		}

		insert(toInsert.toArray(new LDObject[0]));
		update(toUpdate.toArray(new LDObject[0]));
	}

	/**
	 * A null selector becomes an empty object. In every case the collection type is added to the
	 * selector, which changes the caller's object, and any failure while building the cursor is
	 * wrapped.
	 */
	@Override
	public DBCursor find(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		if(theSelector==null) theSelector = mDBref.getLDObjectBuilder().newLDObject().create();
		theSelector.addType(mRdfType);
		try {
			return new StardogDBCursor(theSelector, mDBref);
		}
		catch(Throwable t) {
			mLog.error("Error while creating StardogDBCursor.", t);
			throw new CollectionsException(t);
		}
	}

	/**
	 * Counts by running the SPARQL query built from the selector and stepping through every result
	 * row, so the cost grows with the number of matches. The finally block closes the cursor even
	 * when iteration fails.
	 */
	@Override
	public long count(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		
		DBConnection aConn = mDBref.getConnection();
		long aCount = 0;
		String aSPARQLQuery = null;
		StardogCursor<TupleQueryResult, BindingSet> aCursor = null;
		
		if(theSelector==null) theSelector = mDBref.getLDObjectBuilder().newLDObject().create();
		theSelector.addType(mRdfType);
		
		try {
			aSPARQLQuery = SPARQLBuilder.createInstance()
			.addFilter(theSelector)
			.renderQuery();
			
			aCursor = aConn.executeTupleQuery(aSPARQLQuery);
			while(aCursor.hasNext()) {
				aCursor.next();
				aCount++;
			}
		} catch (Throwable t) {
			mLog.error("Error while retrieving object count.", t);
			throw new CollectionsException(t);
		} finally {
			if(aCursor!=null) {
				aCursor.close();
				aCursor=null;
			}
		}
		
		return aCount;
	}

	/**
	 * A selector with an id removes just that subject, with no query and no type check. Any other
	 * selector, including null, goes through find, so only objects of this type match, and a null
	 * selector removes all of them.
	 */
	@Override
	public void remove(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));
		
		DBCursor aCursor = null;
		List<URI> allSubjects = Lists.newArrayList();
		
		try {
			try {
				if(theSelector!=null && theSelector.hasId()) {
					allSubjects.add(theSelector.getId());
				}
				else {
					aCursor = find(theSelector);
					while(aCursor.hasNext()) {
						LDObject anObj = aCursor.next();
						allSubjects.add(anObj.getId());
					}
				}
			} finally {
				// The cursor is closed before the removal; an IOException from close is ignored so
				// the removal still proceeds.
				if(aCursor!=null) {
					try {
						aCursor.close();
					} catch (IOException theException) {
						// ignore
					}
					aCursor=null;
				}
			}
			mDBref.getConnection().removeSubjects(allSubjects);	
		} catch (CollectionsException e) {
			mLog.error("Error while removing object(s).", e);
			throw e;
		}

	}

	/**
	 * Collects the id of every object with the collection type and removes those subjects. Only
	 * after that succeeds is the collection marked invalid; a failure leaves it valid.
	 */
	@Override
	public void drop() throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		Preconditions.checkState(!isReadOnly(), new IllegalStateException("Read only Collection"));
		
		LDObject aCollectionFilter = mDBref.getLDObjectBuilder().newLDObject().withType(mRdfType).create();
		List<URI> allSubjectsInCol = Lists.newArrayList();
		DBCursor aCursor = null;
		try {
			try {
				aCursor = find(aCollectionFilter);
				while(aCursor.hasNext()) {
					LDObject anObj = aCursor.next();
					allSubjectsInCol.add(anObj.getId());
				}
			} finally {
				if(aCursor!=null) {
					try {
						aCursor.close();
					} catch (IOException theException) {
						// ignore
					}
					aCursor=null;
				}
			}
			mDBref.getConnection().removeSubjects(allSubjectsInCol);
			isValid = false;
		} catch (CollectionsException e) {
			mLog.error("Error while dropping object.", e);
			throw e;
		}
	}
	
	/**
	 * Package-level factory; since the constructor is private, code outside this class can create
	 * instances only through this method.
	 */
	static StardogTypeCollection getInstance(IRI theRdfType, StardogDB theDB) {
		return new StardogTypeCollection(theRdfType, theDB);
	}

}
