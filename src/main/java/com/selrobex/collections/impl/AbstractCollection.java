package com.selrobex.collections.impl;

import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBCursor;
import com.selrobex.collections.LDObject;
import com.selrobex.collections.Utilities;
import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.jsonld.types.IRI;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;

/**
 * Base implementation for a JSON-LD collection
 */
public abstract class AbstractCollection implements DBCollection {

	/** Name of the collection */
	private final String mName;

	/** Ids of inserted objects */
	protected Set<IRI> mInserted;

	/** Ids of updated objects */
	protected Set<IRI> mUpdated;

	/**
	 * Flag indicating if this collection is valid or not.
     */
    protected boolean isValid;

    /**
     * Flag indicating if it is a read only collection
     */
    protected boolean isReadOnly;

	/** Exception messages */
	protected final String NOT_VALID_MSG = "Collection no longer valid";
    protected final String READ_ONLY_COLLECTION = "Read only Collection";

    /** Constants related to the collection itself */
    protected final String COLLECTION_OPTS_NESTED = "isNested";

	/**
	 * Basic constructor
     */
    protected AbstractCollection(String theName) {
        mName    = theName;
        isValid  = true;
        isReadOnly = false;
    }
	
	/**
	 * Get name of this collection
	 */
	@Override
	public String getName() {
		return mName;
	}

    /**
     * Returns true if the collection is read only
     */
    public boolean isReadOnly() {
        return isReadOnly;
    }

    /**
     * Set the collection to read only
     */
    public void setReadOnly(boolean theReadOnly) {
        isReadOnly = theReadOnly;
    }

	/**
	 * Resets mInserted on every call, so it holds only ids from this call. The empty options map
	 * marks a top-level insert; nested inserts get COLLECTION_OPTS_NESTED instead.
	 */
	@Override
	public void insert(LDObject... theLDObjects) throws CollectionsException {
        mInserted = Sets.newHashSet();
        Map<String, Boolean> anOptionsMap = Maps.newHashMap(); 
        doInsert(anOptionsMap, theLDObjects);
	}
	
	/**
	 * insert the given LDObject(s)
	 * @throws CollectionsException 
	 */
	protected abstract void doInsert(Map<String, Boolean> theOptions, LDObject... theLDObjects) throws CollectionsException;
	
	/**
	 * update the given LDObject(s)
	 * @throws CollectionsException 
	 */
	protected abstract void doUpdate(LDObject... theLDObjects) throws CollectionsException;
	
	/**
	 * upsert (insert/update) the given LDObject(s)
	 * @throws CollectionsException 
	 */
	@Override
	public abstract void upsert(LDObject... theLDObjects) throws CollectionsException;
	
	/**
	 * updates all the objects that match the selector with the given set of changes
	 * @throws CollectionsException 
	 */
	@Override
	public void update(LDObject theSelector, LDObject theChanges) throws CollectionsException {
		// Throws IllegalStateException once isValid is false.
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));		
		// A fresh set on each call, so mUpdated reflects only this update.
		mUpdated = Sets.newHashSet();
		List<LDObject> theLDObjects = Lists.newArrayList(); 
		DBCursor aObjCursor = null; 
		try {
			// All matches are read into a list first, and the cursor is closed in the finally
			// block before doUpdate runs.
			aObjCursor = find(theSelector);
			while (aObjCursor.hasNext()) {
				// Each update object carries only the match's id plus the changes. No other
				// property of the stored object or the selector is copied.
				theLDObjects.add(buildUpdateObject(aObjCursor.next().getId(), theChanges));
			}
		} finally {
			if (aObjCursor != null) {
				try {
					aObjCursor.close();
				} catch (IOException ioe) {					
					//TODO Need to throw a collection exception?
				}
				aObjCursor = null;
			}
		}		
		// If nothing matches, doUpdate receives an empty array.
		doUpdate(theLDObjects.toArray(new LDObject[0]));
	}
	
	/**
	 * updates all the objects that match the query parameter with the data of JSON document
	 * @throws CollectionsException 
	 */
	@Override
	public void update(LDObject... theLDObjects) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));	
		mUpdated = Sets.newHashSet();
		doUpdate(theLDObjects);
	}
	
	/**
	 * Create a new object with the appended changes 
	 */
	private LDObject buildUpdateObject(final IRI theId, final LDObject theChanges) {
		// Keys are whatever getProperties of the changes returns, so for a BasicLDObject they are
		// already expanded and exclude @id and @context.
		LDObject aChangeObj = new BasicLDObject(theId);
		for (Map.Entry<String, Object> aPropEntry : theChanges.getProperties().entrySet()) {
			aChangeObj.append(aPropEntry.getKey(), aPropEntry.getValue());
		}
		return aChangeObj;		
	}

	/**
	 * If the document data do not exist in the collection, it calls the insert, otherwise it calls update.
	 * Save requires to pass the complete JSON object that will be saved
	 */
	@Override
	public void save(LDObject theLDObject) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));
		// Insert-or-update is left entirely to upsert. No id check happens here.
		upsert(theLDObject);
	}

	/**
	 * Removes all objects from this collection
	 * @throws CollectionsException 
	 */
	@Override
	public void remove() throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));
		// A null selector stands for all objects. remove(LDObject) has to accept null.
		remove(null);
	}

	/**
	 * Allows to remove all objects matching the given query object
	 * @throws CollectionsException 
	 */
	@Override
	public abstract void remove(LDObject theSelector) throws CollectionsException;

	/**
	 * Find all the objects within this collection
	 * @throws CollectionsException 
	 */
	@Override
	public DBCursor find() throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));
		// A null query stands for all objects. find(LDObject) has to accept null.
		return find(null);
	}

	/**
	 * Find the objects matching the given query object
	 * @throws CollectionsException 
	 */
	@Override
	public abstract DBCursor find(LDObject theQuery) throws CollectionsException;

	/**
	 * Find all the objects matching the given query object and having the properties of 
     * second query object
     * 
	 * @throws CollectionsException 
	 */
	@Override
	public DBCursor find(LDObject theRef, LDObject theProps) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));
		DBCursor aObjCursor = find(theRef);
		// The projection is set on the cursor before any result is read.
		aObjCursor.fields(theProps);
		return aObjCursor;
	}

	/**
	 * Finds the first object in this collection
	 * @throws CollectionsException 
	 */
	@Override
	public LDObject findOne() throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));
		return findOne(null);		
	}

	/**
	 * Finds the first object matching the query object
	 * @throws CollectionsException 
	 */
	@Override
	public LDObject findOne(LDObject theQuery) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));
		DBCursor aCursor = find(theQuery);
        try {
		    // Only the first result is read. The finally block closes the cursor on both the null
		    // and the value return.
		    if (!aCursor.hasNext()) return null;
		    return aCursor.next();
        } finally {
            if (aCursor != null) {
                try {
                    aCursor.close();
                } catch (IOException ioe) {					
                    //TODO Need to throw a collection exception?
                }
                aCursor = null;
            }
        }
	}

	/**
	 * Finds the first object matching the query object and having the properties of second query object
	 * @throws CollectionsException 
	 */
	@Override
	public LDObject findOne(LDObject theRef, LDObject theProp) throws CollectionsException {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));
		DBCursor aCursor = find(theRef, theProp);
        try {
            // Same close-in-finally rule as findOne(LDObject).
            if (!aCursor.hasNext()) return null;
		        return aCursor.next();
        } finally {
            if (aCursor != null) {
                try {
                    aCursor.close();
                } catch (IOException ioe) {					
                    //TODO Need to throw a collection exception?
                }
                aCursor = null;
            }
        }
	}

	/**
	 * Counts the number of objects in this collection
	 * @throws CollectionsException 
	 */
	@Override
	public long count() throws CollectionsException  {
		Preconditions.checkState(isValid, new IllegalStateException(NOT_VALID_MSG));
		return count(null);
	}

	/**
	 * Counts the number of objects in this collection matching the given query object
	 * @throws CollectionsException 
	 */
	@Override
	public abstract long count(LDObject theQuery) throws CollectionsException;

	/**
	 * Removes the entire collection
	 * @throws CollectionsException 
	 */
	@Override
	public abstract void drop() throws CollectionsException;

    /**
     * Retrieves a list of statements from a given LDObject.
     * @throws CollectionsException 
     */
    protected List<Statement> getStatementsFrom(LDObject theObject, boolean isInsert) throws CollectionsException {
        // Every property yields one or more statements with the object's id as subject. Nested
        // LDObjects are linked by their id and also stored themselves through doInsert or
        // doUpdate, depending on isInsert.
        ValueFactory vFact = ValueFactoryImpl.getInstance();
        Map<String, Object> aProps = theObject.getProperties();
        List<Statement> aStmtList = Lists.newArrayList();
        Map<String, IRI> aRootContext = theObject.getContextMap(); 
        IRI aId = theObject.getId();
        for (Map.Entry<String, Object> aPropEntry : aProps.entrySet()) {
            IRI aProp = new IRI(aPropEntry.getKey());
            Object aObjVal = aPropEntry.getValue();
            List<Value> aListVal = null;
            if (aObjVal instanceof LDObject) {
                LDObject aLO = (LDObject) aObjVal;
                // The nested object shares the root context, so its keys expand with the same
                // prefixes as the parent's.
                aLO.setContextMap(aRootContext);
                // The id must exist before the linking statement is built, because it is the
                // statement's object.
                aLO.setId(Utilities.ensureId(aLO));
                aStmtList.add(vFact.createStatement(aId, aProp, aLO.getId()));
                //A nested LDObject with a context map is stored as well
                if (aLO.getContextMap() != null) {
                    if (isInsert) {
                        Map<String, Boolean> aOptionsMap = Maps.newHashMap(); 
                        aOptionsMap.put(COLLECTION_OPTS_NESTED, true);
                        // The nested flag lets doInsert tell a child insert from a top-level one.
                        doInsert(aOptionsMap, aLO);
                    } else {
                        doUpdate(aLO);
                    }
                }
            } else if (aObjVal instanceof List
                        && ((List) aObjVal).size() > 0
                        && ((List) aObjVal).get(0) instanceof LDObject ) {
                List<Object> aListObj =  ((List) aObjVal);
                for (Object someObj : aListObj) {
                    if (someObj instanceof LDObject) {
                        LDObject someLO = (LDObject) someObj;
                        someLO.setContextMap(aRootContext);
                        // As for a single nested object, the id must exist before the link is
                        // built. Every LDObject element is stored, whether or not it has a context
                        // map.
                        someLO.setId(Utilities.ensureId(someLO));
                        aStmtList.add(vFact.createStatement(aId, aProp, someLO.getId()));
                        if (isInsert) {
                            Map<String, Boolean> aOptionsMap = Maps.newHashMap(); 
                            aOptionsMap.put(COLLECTION_OPTS_NESTED, true);
                            doInsert(aOptionsMap, someLO);
                        } else {                        
                            doUpdate(someLO);
                        }
                    } else {
                        // Non-object elements in a mixed list become plain value statements.
                        List<Value> someListVal = Utilities.castValue(someObj, aRootContext);
                        for (Value aVal : someListVal) {
                            aStmtList.add(vFact.createStatement(aId, aProp, aVal));
                        }
                    }
                }
            } else {
                // castValue may return several values. Each becomes its own statement with the
                // same subject and predicate.
                aListVal = Utilities.castValue(aObjVal, aRootContext);
                for (Value aVal : aListVal) {
                    aStmtList.add(vFact.createStatement(aId, aProp, aVal));
                }
            }
        }

        return aStmtList;
    }

    /**
     * Returns a Literal from a JSONLD object which "@value" and "@language".
     */
    private Literal getLangValueLiteral(LDObject theValueObject) {
        String aValue = theValueObject.getPropertyAsString("@value");
        // A missing @language passes null as the tag.
        String aLangTag = theValueObject.containsKey("@language") 
            ? theValueObject.getPropertyAsString("@language") : null;
        return ValueFactoryImpl.getInstance().createLiteral(aValue, aLangTag);
    }
}
