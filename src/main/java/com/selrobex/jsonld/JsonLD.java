/*
 * Defines a JSON-LD object as a raw Map that can also write itself as JSON. It adds typed setters
 * and getters for each kind of value, id and type access, and management of the
 * prefix-to-namespace context.
 */
package com.selrobex.jsonld;

import com.selrobex.jsonld.types.IRI;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

public interface JsonLD extends JSONAware, Map, JSONStreamAware {

	public static final String CONTEXT_PROP = "@context";
	public static final String VALUE_PROP = "@value";
	public static final String LANGUAGE_PROP = "@language";
	public static final String TYPE_PROP = "@type";	
	public static final String ID_PROP = "@id";

	/**
	 * Only the context, type and id keys are in this list; the value and language keys are not.
	 */
	static final String[] SPECIAL_PROPS = {
		CONTEXT_PROP,
		TYPE_PROP,
		ID_PROP
	};
	
	/**
	 * The context maps a prefix to the namespace IRI that the prefix stands for in compacted
	 * names.
	 */
	public void addContextEntry (String thePrefix, IRI theIRI);
	public Map<String, IRI> getContextMap ();
	public void setContextMap (Map<String, IRI> theContextMap);
	
	/**
	 * Setters return a JsonLD so calls can be chained; each value kind has a matching
	 * getPropertyAs getter.
	 */
	public JsonLD setProperty (String theProp, Boolean theVal);
	public abstract boolean containsProperty (String thePropName);
	public Boolean getPropertyAsBoolean (String theProp);
	
	public JsonLD setProperty (String theProp, Character theVal);
	public Character getPropertyAsCharacter (String theProp);
	
	public JsonLD setProperty (String theProp, Number theVal);
	public Number getPropertyAsNumber (String theProp);
	
	public JsonLD setProperty (String theProp, String theVal);
	public String getPropertyAsString (String theProp);

	public JsonLD setProperty (String theProp, IRI theVal);
	public IRI getPropertyAsURI (String theProp);
	
	public JsonLD setProperty (String theProp, JsonLD theVal);
	public JsonLD getPropertyAsJsonLD (String theProp);
	
	public JsonLD setProperty (String theProp, List<Object> theVal);
	public List<Object> getPropertyAsList (String theProp);

	public JsonLD setId (IRI theId);
	public IRI getId ();
	
	public JsonLD setType (List<IRI> theTypeId);
	public JsonLD addType (IRI theType);
	public List<IRI> getType();
	
	/**
	 * Stores any value under the property without the typed handling of the setProperty overloads.
	 */
	public JsonLD append (String theProp, Object theVal);
	
	/**
	 * Gives the underlying JSON object; JsonLDImpl's equals compares these.
	 */
	public JSONObject asJSON();
}
