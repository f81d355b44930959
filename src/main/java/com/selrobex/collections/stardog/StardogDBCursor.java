/*
 * Runs a SPARQL query selecting matching subjects on the first hasNext or next call, then for each
 * subject that next returns runs a second query for that subject's triples and folds them into an
 * LDObject. The query, limit, skip and sort values are read only when that first subject query is
 * built in check. Set them before iterating; once mSubjectCursor exists, later changes have no
 * effect. The graph and the field selection are read again on every next, because each property
 * query is built fresh. iterator drains whatever results remain into a list, so a later call
 * returns only what was left.
 */
package com.selrobex.collections.stardog;

import com.selrobex.collections.DBCursor;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.SPARQLBuilder;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.jsonld.types.DateTime;
import com.selrobex.jsonld.types.IRI;
import com.selrobex.jsonld.types.LanguageTaggedString;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StardogDBCursor implements DBCursor {

	static Logger mLog = LoggerFactory.getLogger(StardogDBCursor.class);

	private StardogCursor<TupleQueryResult, BindingSet> mSubjectCursor = null;
	private StardogDB mDBref = null;
	private LDObject mQuery = null;
	private LDObject mOrderBy = null;
	private LDObject mIncludedFields = null;
	
	/**
	 * The value -1 means unset. limit and skip store only positive arguments, so zero or a
	 * negative value keeps the earlier setting.
	 */
	private int mOffset = -1;
	private int mLimit = -1;
	
	private IRI mGraphIRI = null;
	
	

	StardogDBCursor(LDObject theQuery, StardogDB theDBref) {
		mQuery = theQuery;
		mDBref = theDBref;
	}

	@Override
	public void close() {
		if (mSubjectCursor != null) {
			mSubjectCursor.close();
		}
	}

	@Override
	public Iterator<LDObject> iterator() {
		// Reads every remaining result before returning, with one property query per object, and
		// does not close the cursor.
		List<LDObject> allObjects = Lists.newArrayList();
		while (hasNext()) {
			allObjects.add(next());
		}
		return allObjects.iterator();
	}

	@Override
	public boolean hasNext() {
		// check builds and runs the subject query only once; after that, only the stored cursor's
		// position decides the answer.
		check();

		if (mSubjectCursor != null) {
			return mSubjectCursor.hasNext();
		} else {
			return false;
		}
	}

	@Override
	public LDObject next() {
		

		StardogCursor<TupleQueryResult, BindingSet> aPropsCursor = null;
		LDObject aLinkedObj = null;
		check();
		// Each subject row carries only the subject variable, so the object's triples are fetched
		// by a separate query below, one per call.
		Value aSubject = mSubjectCursor.next().getValue(SPARQLBuilder.SUBJECT_VAR);

		// blank nodes are identified with the _: prefix
		String aSubjectStr = (aSubject instanceof BNode) ? "_:"+((BNode) aSubject).getID() : aSubject.stringValue();
		IRI aSubjectIRI = new IRI(aSubjectStr);
		try {
			// do second sparql query to retrieve all triples belonging to the subject
			String aQueryStr = null;
			// When fields has been set, only the named properties are fetched; otherwise every
			// triple of the subject in the chosen graph is fetched.
			if (mIncludedFields == null) {
				aQueryStr = SPARQLBuilder.createInstance().allProperties(aSubjectIRI).from(mGraphIRI).renderQuery();
			} else {
				aQueryStr = SPARQLBuilder.createInstance().getProperties(aSubjectIRI, mIncludedFields).from(mGraphIRI).renderQuery();
			}

			aPropsCursor = mDBref.getConnection().executeTupleQuery(aQueryStr);

			// create list of bindingsets from the resulting triples
			List<BindingSet> aBindingList = Lists.newArrayList();
			// The property cursor is drained into a list before the object is built, so the
			// finally block can close it whether building succeeds or fails.
			while (aPropsCursor.hasNext()) {
				aBindingList.add(aPropsCursor.next());
			}

			// build linked object from list of bindingsets
			aLinkedObj = this.buildLinkedObject(aSubjectIRI, aBindingList);

		} catch (Throwable t) {
			mLog.error("Error while getting cursor's next element.", t);
			// Throwables.propagate always throws, rethrowing unchecked errors as they are and
			// wrapping checked ones in a RuntimeException, so the return below is reached only on
			// success.
			Throwables.propagate(t);
		} finally {
			if (aPropsCursor != null) {
				aPropsCursor.close();				
				aPropsCursor = null;
			}
		}
		return aLinkedObj;
	}
	
	

	@Override
	public void remove() {
	}

	@Override
	public DBCursor limit(int theLimit) {
		if (theLimit > 0) {
			mLimit = theLimit;	
		}
		
		return this;
	}

	@Override
	public DBCursor skip(int theOffset) {
		if (theOffset > 0) {
			mOffset = theOffset;	
		}
		
		return this;
	}

	@Override
	public DBCursor sort(LDObject theOrderBy) {
		if (theOrderBy != null) {
			mOrderBy = theOrderBy;	
		}
		
		return this;
	}
	
	@Override
	public DBCursor fields(LDObject theIncludedFields) {
		// A null or empty field selection is ignored, so all properties stay selected.
		if (theIncludedFields != null && theIncludedFields.getProperties().size() > 0) {
			mIncludedFields = theIncludedFields;
		}
		
		return this;
	}

	/**
	 * check reads this for the subject query only once, so set it before iterating; next reads it
	 * again for every property query.
	 */
	public StardogDBCursor useGraph(IRI theGraphIRI) {
		mGraphIRI = theGraphIRI;
		return this;
	}
	
	private LDObject buildLinkedObject(IRI theSubject, List<BindingSet> theBindings) {
		LDObject aRootLO = mDBref.getLDObjectBuilder().newLDObject().withId(theSubject).create();

		for (BindingSet aBinding : theBindings) {

			// Re-checked for each binding. When the root carries an @context, references are
			// created without one and types stay full IRIs; otherwise a type is compacted against
			// the reference's own context map.
			boolean aRootHasContext = (aRootLO.containsKey("@context") && aRootLO.get("@context") != null);

			String aProp = aBinding.getValue(SPARQLBuilder.PREDICATE_VAR).stringValue();
			Value aVal = aBinding.getValue(SPARQLBuilder.OBJECT_VAR);
			Object aValObj = null;
			if (aVal instanceof Resource) {

				// create referenced ld object
				String aUriStr = (aVal instanceof BNode) ? "_:"+((BNode) aVal).getID() :aVal.stringValue();
				LDObject aRef = null;
				if (aRootHasContext) {
					aRef = mDBref.getLDObjectBuilder().newLDObject().withId(new IRI(aUriStr)).withoutContext().create();
				} else {
					aRef = mDBref.getLDObjectBuilder().newLDObject().withId(new IRI(aUriStr)).create();
				}

				//in case property is rdf:type, add id to types field
				if (aProp.equals(RDF.TYPE.stringValue())) {
					aProp = "@type";
					aValObj = aRootHasContext ? aRef.getId() : aRef.getId().compact(aRef.getContextMap());
				} else {
					aValObj = aRef;
				}
			} else if (aVal instanceof Literal) {

				// check for primitive data types
				Literal aLit = (Literal) aVal;
				// Known XSD datatypes map to Java values; an xsd:integer becomes a Long.
				if (XMLSchema.BOOLEAN.equals(aLit.getDatatype())) {
					aValObj = Boolean.valueOf(aLit.booleanValue());
				} else if (XMLSchema.INTEGER.equals(aLit.getDatatype())) {
					aValObj = Long.valueOf(aLit.stringValue());
				} else if (XMLSchema.FLOAT.equals(aLit.getDatatype())) {
					aValObj = Float.valueOf(aLit.stringValue());
				} else if (XMLSchema.DOUBLE.equals(aLit.getDatatype())) {
					aValObj = Double.valueOf(aLit.stringValue());
				} else if (XMLSchema.DATETIME.equals(aLit.getDatatype())) {
					aValObj = new DateTime(aLit.calendarValue());
				} else if (XMLSchema.STRING.equals(aLit.getDatatype()) || (aLit.getLanguage().isPresent()  && aLit.getLanguage().get().length() > 0) ) {
					aValObj = new LanguageTaggedString(aLit.stringValue(), aLit.getLanguage().orElse(null));
				} else {
					// if no primitive is known, take the string value
					aValObj = aLit.stringValue();
				}
			} else {
				// A value that is neither a Resource nor a Literal is stored as the raw RDF value.
				aValObj = aVal;
			}

			if (aProp.equals("@type")) {
				// aProp becomes @type only in the resource branch, where aValObj was set from the
				// reference's id.
				aRootLO.addType((IRI) aValObj);
			} else {
				if (aRootLO.containsProperty(aProp)) {
					Object aExVal = aRootLO.get(aProp);
					// An existing list is extended in place rather than replaced.
					if (aExVal instanceof List) {
						((List) aExVal).add(aValObj);
					} else {
						List<Object> aObjList = Lists.newArrayList();
						aObjList.add(aRootLO.get(aProp));
						aObjList.add(aValObj);
						aRootLO.put(aProp, aObjList);

					}
				} else {				
					aRootLO.append(aProp, aValObj);
				}
			}
		}
		return aRootLO;
	}

	private void check() {
		// Later calls reuse the open subject cursor instead of querying again.
		if (mSubjectCursor != null) {
			return;
		}

		try {
			// query all subjects that match the build query
			String aSPARQLQuery;
			// With no query, the builder gets no filter; the limit, offset and order are passed to
			// it as stored, including -1 or null when unset.
			if (mQuery != null) {				
				aSPARQLQuery = SPARQLBuilder.createInstance().addFilter(mQuery).from(mGraphIRI).limit(mLimit).offset(mOffset).orderBy(mOrderBy).renderQuery();
			} else {
				aSPARQLQuery = SPARQLBuilder.createInstance().from(mGraphIRI).limit(mLimit).offset(mOffset).orderBy(mOrderBy).renderQuery();
			}

			mSubjectCursor = mDBref.getConnection().executeTupleQuery(aSPARQLQuery);
		} catch (CollectionsException ce) {
			mLog.error("Error in cursor's check method.", ce);
			Throwables.propagate(ce);
		}
	}
}
