/*
 * Provides a view that combines the caller's selector with the fixed mViewFilter in find, findOne,
 * count and remove. find hands the merged filter to a StardogDBCursor without setting a graph.
 * findOne and count run a query and read its rows, while remove first collects the matching
 * subject ids and then deletes them in one connection call. drop only clears isValid, after which
 * the guarded methods throw IllegalStateException.
 */
package com.selrobex.collections.stardog;

import com.selrobex.collections.DBConnection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.DynamicCollection;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.SPARQLBuilder;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DynamicCollection implementation for Stardog database.
 */
public final class StardogDynamicCollection implements DynamicCollection {

	static Logger mLog = LoggerFactory.getLogger(StardogDynamicCollection.class);

	private final LDObject mViewFilter;
	private final String mName;
	private final StardogDB mDBref;

	/**
	 * Cleared by drop, and checked by find, findOne, count and remove before any query runs.
	 */
	protected boolean isValid;
	
	protected final String NOT_VALID_MSG = "Collection no longer valid.";
	
	protected StardogDynamicCollection(LDObject theQuery, String theName, StardogDB theDB){
		this.mName = theName;
		this.mDBref = theDB;
		this.mViewFilter = theQuery;
		this.isValid = true;		
	}


	@Override
	public String getName() {
		return this.mName;
	}
	
	
	@Override
	public LDObject getFilter() {
		return this.mViewFilter;
	}

	
	@Override
	public DBCursor find(LDObject theSelector){
		Preconditions.checkState(isValid , new IllegalStateException(NOT_VALID_MSG));

		LDObject aFinalFilter = null;
		// A null selector uses the view filter alone; otherwise Utilities.mergeProperties combines
		// the two.
		if (theSelector == null) {
			aFinalFilter = this.mViewFilter;
		} else {
			aFinalFilter = Utilities.mergeProperties(this.mViewFilter,theSelector);
		}
		
		// useGraph is not called here, so the cursor's graph stays null for both its subject and
		// property queries.
		return new StardogDBCursor(aFinalFilter, this.mDBref);
		
		
	}
			
	@Override
	public DBCursor find() {
		return this.find(null);
	}
	
	@Override
	public LDObject findOne(LDObject theQuery) throws CollectionsException {
		Preconditions.checkState(isValid , new IllegalStateException(NOT_VALID_MSG));

		// Only the first result is read, but no limit is set on the cursor, so the subject query
		// covers the whole matching set.
		DBCursor aCursor = this.find(theQuery);
		try {
			try {
				if (aCursor.hasNext()) {
					return aCursor.next();				
				} else {
					return null;
				}
			} finally {
				// The inner finally closes the cursor before the outer catch runs, so it is
				// released on success and on failure. Any error, including an unchecked one from
				// next, is then wrapped in a CollectionsException.
				if (aCursor != null) {
					aCursor.close();
					aCursor = null;
				}
			}
		} catch (Throwable t) {
			mLog.error("Error while retrieving object.", t);
			throw new CollectionsException(t);
		}
	}
	
			
	@Override
	public LDObject findOne() throws CollectionsException {
		return findOne(null);
	}

	

	
	@Override
	public long count(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid , new IllegalStateException(NOT_VALID_MSG));


		DBConnection aConn = this.mDBref.getConnection();

		long aCount = 0;
		
		String aSPARQLQuery = null;
		
		StardogCursor<TupleQueryResult, BindingSet> aCursor = null;

		// A null selector falls back to the view filter alone; a given one is combined with it,
		// as in find.
		if (theSelector == null ) {
			theSelector = this.mViewFilter;
		} else {
			theSelector = Utilities.mergeProperties(this.mViewFilter, theSelector);
		}
				

		try {
						
			// Unlike the graph collection, no from clause is set. Each result row counts as one
			// match, so counting takes a full pass over the rows.
			aSPARQLQuery = SPARQLBuilder.createInstance().addFilter(theSelector).renderQuery();						
			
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
	public long count() throws CollectionsException {
		return this.count(null);
	}

	@Override
	public void drop() {
		// Only invalidates this view; no data in the store is removed.
		this.isValid = false;
	}
		
	@Override
	public void remove() throws CollectionsException {
		this.remove(null);
	}
	
	@Override
	public void remove(LDObject theSelector) throws CollectionsException {
		Preconditions.checkState(isValid , new IllegalStateException(NOT_VALID_MSG));

		DBCursor aCursor = null;
		List<URI> allSubjects = Lists.newArrayList();

		// collect all subjects to be removed
		try {
			// if a selector is given we check if it contains an object id so that we can directly remove the object from the database. Otherwise we need to find all objects matching the filter first
			if ((theSelector != null) && theSelector.hasId()) {
				// A selector that carries an id is removed by that id alone, without the view
				// filter being applied.
				allSubjects.add(theSelector.getId());						
			} else {
				// find merges the selector with the view filter, and each next also fetches the
				// object's full triples even though only its id is kept.
				aCursor = this.find(theSelector);
				while (aCursor.hasNext()) {
					LDObject anObj = aCursor.next();
					allSubjects.add(anObj.getId());				
				}				
			}
		} finally {
			if (aCursor != null) {
				try { 
					aCursor.close();
				} catch (IOException e) { }
				aCursor = null;
			}
		}
		
		
		// pass collected subjects for deletion to the connection
		try {		
			// All collected ids go in one call with no graph argument; an empty list is still
			// passed on.
			this.mDBref.getConnection().removeSubjects(allSubjects);
		} catch (CollectionsException e) {
			mLog.error("Error in while removing object.", e);
			throw e;
		}
		
	}
	
	
}
