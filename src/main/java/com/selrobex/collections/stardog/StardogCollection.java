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

import java.util.List;
import java.util.Map;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A wrapper for a Stardog collection, it does provide a virtual collection where the objects
 * reside in the database without any association to specific collections. In fact, mRdfId is set
 * to null in that case</p>
 *
 */
public final class StardogCollection extends AbstractCollection implements DBCollection {

	/** Class Logger */
	static Logger mLog = LoggerFactory.getLogger(StardogCollection.class);

	/**
	 * RDF Id, used to link in the RDF model objects to their corresponding
	 * collection.
	 */
	private final IRI mRdfId;

	/** Reference to the DB this collection belongs to */
	private StardogDB mDBref;

	/**
	 * <p>Constructor for a Stardog Collection</p>
	 *
	 * @param theId The RDF ID identifying this collection
	 * @param theName The name of the collection
	 * @param theDB THe database to which the collection will belong
	 */
	private StardogCollection(IRI theId, String theName, StardogDB theDB) {
		// theId may be null, which makes this a virtual collection not tied to any collection IRI.
		super(theName);
		mDBref = theDB;
		mRdfId = theId;
	}

	/* (non-Javadoc)
	 * @see com.selrobex.collections.impl.AbstractCollection#doInsert(java.util.Map, com.selrobex.collections.LDObject[])
	 */
	@Override
	protected void doInsert(Map<String, Boolean> theOptions,
			LDObject... theLDObjects) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		Preconditions.checkState(! isReadOnly(), new IllegalStateException("Read only Collection"));

		List<Statement> allStatements = Lists.newArrayList();
		try {
			for (LDObject aLO : theLDObjects) {
				// The context entry under the "" key serves as the default namespace for building
				// the id. Without it, the id only has to be present.
				if (aLO.getContextMap() != null && aLO.getContextMap().containsKey("")) {
					String aDefaultNs = aLO.getContextMap().get("").toString();
					aLO.setId(Utilities.ensureIdWithNamespace(aLO, aDefaultNs));
				}
				else {
			    	aLO.setId(Utilities.ensureId(aLO));
				}
				// Ids already inserted through this instance, earlier in this call or in a
				// previous one, are skipped.
				if (mInserted.contains(aLO.getId())) {
					continue;
				}
				else if (mDBref.getConnection().existsSubject(aLO.getId())) {
					// TODO: for now if an object with the id already exists then go to the next one
					continue;
				}
				else {
			    	mInserted.add(aLO.getId());
			    	// Only a named collection tags its objects with the membership link; a virtual
			    	// collection adds nothing.
			    	if (mRdfId != null) {
			    		aLO.setProperty("tag:stardog:collections:belongsTo",
			    				mDBref.getLDObjectBuilder().newLDObject().withId(mRdfId).create());
			    	}
			    	allStatements.addAll(getStatementsFrom(aLO, true));
				}
			}
			// All statements are sent in one batch after the loop, so a failure here stores none
			// of them.
			mDBref.getConnection().insertProperties(allStatements);
		}
		catch (CollectionsException theCE) {
			mLog.error("Error in insert call.", theCE);
			throw theCE;
		}
	}

	/* (non-Javadoc)
	 * @see com.selrobex.collections.impl.AbstractCollection#doUpdate(com.selrobex.collections.LDObject[])
	 */
	@Override
	protected void doUpdate(LDObject... theLDObjects) throws CollectionsException {
		Preconditions.checkState(! isReadOnly(), new IllegalStateException("Read only Collection"));

		List<Statement> allStatements = Lists.newArrayList();
		try {
			for (LDObject aLO : theLDObjects) {
				if (aLO.getContextMap() != null && aLO.getContextMap().containsKey("")) {
					String aDefaultNs = aLO.getContextMap().get("").toString();
					aLO.setId(Utilities.ensureIdWithNamespace(aLO, aDefaultNs));
				}
				else {
					aLO.setId(Utilities.ensureId(aLO));
				}
				// Each id is updated at most once per instance; later updates of the same id
				// through this instance are skipped.
				if (mUpdated.contains(aLO.getId())) {
					continue;
				}
				else {
					mUpdated.add(aLO.getId());
					allStatements.addAll(getStatementsFrom(aLO, false));
				}
			}
			mDBref.getConnection().updateProperties(allStatements);
		}
		catch (CollectionsException theCE) {
			mLog.error("Error in update call.", theCE);
			throw theCE;
		}
	}

	/* (non-Javadoc)
	 * @see com.selrobex.collections.Collection#upsert(com.selrobex.collections.LDObject[])
	 */
	@Override
	public void upsert(LDObject... theLDObjects)
			throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		Preconditions.checkState(! isReadOnly(), new IllegalStateException("Read only Collection"));

		List<LDObject> toInsert = Lists.newArrayList();
		List<LDObject> toUpdate = Lists.newArrayList();
		try {
			// sort out which objects need to be inserted vs. which need to be updated
			for (LDObject aLO : theLDObjects) {
				// An object without an id always goes to the insert side, where an id is assigned.
				if ((aLO.getId() != null) && mDBref.getConnection().existsSubject(aLO.getId())) {
					toUpdate.add(aLO);
				}
				else {
					toInsert.add(aLO);
				}
			}
			// Inserts are sent before updates.
			insert(toInsert.toArray(new LDObject[0]));
			update(toUpdate.toArray(new LDObject[0]));
		}
		catch (CollectionsException theCE) {
			mLog.error("Error in upsert call.", theCE);
			throw theCE;
		}
	}

	/**
	 * <p>Returns cursor over objects that match the provided selector</p>
	 *
	 * @param theSelector The selector to use for filtering objects
	 *
	 * @return the cursor over the matching objects
	 *
	 * @throws CollectionsException on error
	 */
	@Override
	public DBCursor find(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

		try {
			// The caller's selector is changed in place by adding the membership property. A null
			// selector becomes an empty one so that it can carry that property.
			if (mRdfId != null) {
				if (theSelector == null) {
					theSelector = mDBref.getLDObjectBuilder().newLDObject().create();
				}
				theSelector.setProperty("tag:stardog:collections:belongsTo",
						mDBref.getLDObjectBuilder().newLDObject().withId(mRdfId).create());
			}
		}
		catch (Throwable t) {
			mLog.error("Error in find call.", t);
			throw new CollectionsException(t);
		}

		return new StardogDBCursor(theSelector, mDBref);
	}

	/**
	 * <p>Count the number of matching elements in the collection</p>
	 *
	 * @param theSelector The selector to use for filtering objects
	 * @return the number of matching objects
	 * @throws CollectionsException on error
	 */
	@Override
	public long count(LDObject theSelector) throws CollectionsException {
		// The count is taken by walking the full query result on the client, so the cost grows
		// with the number of matches.
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));

		final DBConnection aConn = mDBref.getConnection();

		long aCount = 0;
		String aSPARQLQuery = null;
		StardogCursor<TupleQueryResult, BindingSet> aCursor = null;
		// Same in-place change to the selector as in find().
		if (mRdfId != null) {
			if (theSelector == null) {
				theSelector = mDBref.getLDObjectBuilder().newLDObject().create();
			}
			theSelector.setProperty("tag:stardog:collections:belongsTo",
					mDBref.getLDObjectBuilder().newLDObject().withId(mRdfId).create());
		}
		try {
			aSPARQLQuery = (SPARQLBuilder.createInstance()
					.addFilter(theSelector)).renderQuery();

			aCursor = aConn.executeTupleQuery(aSPARQLQuery);
			while (aCursor.hasNext()) {
				aCursor.next();
				aCount++;
			}
		}
		catch (CollectionsException theCE) {
			mLog.error("Error in count call.", theCE);
			throw theCE;
		}
		finally {
			// clean up
			if (aCursor != null) {
				// Closed on both success and failure so the query result is released.
				aCursor.close();
				aCursor = null;
			}
		}
		return aCount;
	}

	/**
	 * <p>Removes the LDObject(s) matching the selector from the Stardog database. If the selector
	 * has an id, only that subject is removed; otherwise all subjects found with the selector are removed.
	 * </p>
	 *
	 * @param theSelector The selector identifying the objects to remove
	 * @throws CollectionsException if there is a problem removing the objects
	 */
	@Override
	public void remove(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		Preconditions.checkState(! isReadOnly(), new IllegalStateException("Read only Collection"));

		DBCursor aCursor = null;
		List<URI> allSubjects = Lists.newArrayList();
		try {
			try {
				// A selector with an id removes that subject directly, without checking that it
				// belongs to this collection. Other selectors go through find(), which limits
				// results to this collection.
				if (theSelector != null && theSelector.hasId()) {
					allSubjects.add(theSelector.getId());
				}
				else {
					// do a find and harvest all the subjects of this selection
					aCursor = find(theSelector);
					while (aCursor.hasNext()) {
						LDObject anObj = aCursor.next();
						allSubjects.add(anObj.getId());
					}
				}
			}
			finally {
				if (aCursor != null) {
					aCursor.close();
					aCursor = null;
				}
			}
			// Subjects are collected first and removed only after the cursor is closed.
			mDBref.getConnection().removeSubjects(allSubjects);
		}
		catch (Throwable t) {
			mLog.error("Error in remove call.", t);
			if (t instanceof CollectionsException) {
				throw (CollectionsException) t;
			}
			// Errors that are not CollectionsException are wrapped, so callers only see one
			// checked exception type.
			throw new CollectionsException(t);
		}
	}

	/**
	 * <p>Drops this collection, removing all objects in it and the collection metadata.
	 * The collection is no longer valid afterwards.
	 * </p>
	 *
	 * @throws CollectionsException if there is a problem dropping the collection
	 */
	@Override
	public void drop() throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException("Collection no longer valid"));
		Preconditions.checkState(! isReadOnly(), new IllegalStateException("Read only Collection"));

		LDObject aCollectionFilter = null;
		// A virtual collection uses a null filter, which find() passes through unchanged.
		if (mRdfId != null) {
			aCollectionFilter = mDBref.getLDObjectBuilder().newLDObject()
					.withProperty("tag:stardog:collections:belongsTo", mRdfId).create();
		}

		List<URI> allSubjectsInCol = Lists.newArrayList();
		DBCursor aCursor = null;
		try {
			try {
				// first get all URIs it this collection as selected by collection filter
				aCursor = find(aCollectionFilter);
				while (aCursor.hasNext()) {
					LDObject anObj = aCursor.next();
					allSubjectsInCol.add(anObj.getId());
				}
			}
			finally {
				// promptly close this cursor
				if (aCursor != null) {
					aCursor.close();
					aCursor = null;
				}
			}
			// remove all the subjects in this collection
			mDBref.getConnection().removeSubjects(allSubjectsInCol);

			// remove collection header from DB
			mDBref.getConnection().removeProperty(mRdfId, null, new IRI("tag:stardog:collections:metadata"));

			// closed for business
			isValid = false;
		}
		catch (Throwable t) {
			mLog.error("Error in drop call.", t);
			if (t instanceof CollectionsException) {
				throw (CollectionsException) t;
			}
			throw new CollectionsException(t);
		}
	}

	/**
	 * <p>Factory method for creating an instance of a Stardog Collection</p>
	 *
	 * @param theId The RDF mId id used to identify this collection
	 * @param theName The name of the collection
	 * @param theDB The Stardog DB instance this collection belongs to
	 *
	 * @return The instance of the StardogCollection created
	 */
	static StardogCollection getInstance(IRI theId, String theName, StardogDB theDB) {
		// Callers pass a null id to get a virtual collection.
		return new StardogCollection(theId, theName, theDB);
	}

}
