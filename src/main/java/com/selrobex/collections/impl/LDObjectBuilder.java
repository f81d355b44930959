package com.selrobex.collections.impl;

import com.selrobex.collections.LDObject;
import com.selrobex.jsonld.types.IRI;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Convenience class that simplifies creating LDObjects
 */
public class LDObjectBuilder {

	/** the object being built */
	private LDObject mLDObject;
	
	/** context */
	private Map<String, IRI> mContext;
	
	/** the default namespace */
	private IRI mDefNS;
	
	/**
	 * Either argument may be null. The getInstance overloads pass null for the one they omit.
	 */
	private LDObjectBuilder(Map<String, IRI> theContext, IRI theDefNS) {
		mContext = theContext;
		mDefNS = theDefNS;
	}
	
	/**
	 * Add a new empty JSONLD object to be built
	 */
	public LDObjectBuilder newLDObject() {
		// Replaces the current object. A previously created object is no longer touched by this
		// builder.
		mLDObject = new BasicLDObject();
		
		if (mContext != null) {
			mLDObject.setContextMap(mContext);
			// Added after setContextMap so the col prefix is present even when the given context
			// lacks it.
			mLDObject.addContextEntry("col", new IRI("tag:stardog:collections:"));
		}		
		
		if (mDefNS != null) {
			// Set after the context, so it wins over any "" entry in the given context.
			mLDObject.addContextEntry("", mDefNS);			
		}	
		
		return this;
	}
	
	/**
	 * Add a type to the current object
	 */
	public LDObjectBuilder withType(IRI theRdfType) {
		// The with* methods need a current object, so call newLDObject or create first.
		mLDObject.addType(theRdfType);
		
		return this;
	}
	
	/**
	 * Adds a property with the give value
	 */
	public LDObjectBuilder withProperty(String thePropStr, Object theVal) {
		mLDObject.append(thePropStr, theVal);
		
		return this;
	}
	
	/**
	 * Set the current object's id to the given IRI
	 */
	public LDObjectBuilder withId(IRI theId) {
		mLDObject.setId(theId);
		
		return this;
	}
	
	/**
	 * Removes any explicit context in this object
	 */
	public LDObjectBuilder withoutContext() {
		mLDObject.withoutContext();
		
		return this;
	}
	
	/**
	 * Finish this object, creating a new LDObject
	 */
	public LDObject create() {
		// Starts an object lazily. Repeated calls return the same instance.
		if (mLDObject == null) {
			newLDObject();
		}
		
		return mLDObject;
	}
	
    /**
     * Creates a LDObject from a string
     */
    public LDObject fromString(String theStr) {
        JSONObject aJson = (JSONObject) JSONValue.parse(theStr);
        // Starts a fresh object, replacing the builder's current one.
        LDObject aLDObj = newLDObject().create();

        // iterate a map
        BasicLDObject.parseJSON(aLDObj, aJson, false);
        return aLDObj;
    }
	
	public static LDObjectBuilder getInstance(Map<String, IRI> theContext, IRI theDefNS) {
		return new LDObjectBuilder(theContext, theDefNS);
	}
	
	public static LDObjectBuilder getInstance(Map<String, IRI> theContext) {
		return new LDObjectBuilder(theContext, null);
	}
	
	public static LDObjectBuilder getInstance(IRI theDefNS) {
		return new LDObjectBuilder(null, theDefNS);
	}
	
	public static LDObjectBuilder getInstance() {
		return new LDObjectBuilder(null, null);
	}
}
