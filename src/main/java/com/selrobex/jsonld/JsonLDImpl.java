/*
 * Implements JsonLD on a JSONObject, rewriting string keys and IRI values against the object's
 * @context map. put, get and containsProperty canonicalise keys: keys starting with $ or @ stay as
 * they are. When a context exists, a key without a colon gets a leading colon, and a key with a
 * colon is compacted against the context. IRIs are compacted on the way in through setProperty,
 * setId and containsValue, and expanded on the way out through getPropertyAsURI and getId.
 * containsKey, remove, putAll and the map views use raw JSONObject keys, so they expect keys in
 * stored form.
 */
package com.selrobex.jsonld;

import com.selrobex.jsonld.types.IRI;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class JsonLDImpl implements JsonLD {

	private static final long serialVersionUID = -1049215374195846565L;
	
	/**
	 * The underlying JSON object holding all properties.
	 */
	private final JSONObject mJsonObj;
	
	public JsonLDImpl(JSONObject aJsonObj) {
		mJsonObj = aJsonObj;
	}
	
	
	/**
	 * Starts with an empty context, so from then on unprefixed names gain a leading colon; for
	 * example, setProperty("age", 3) is stored under :age.
	 */
	public JsonLDImpl() {
		mJsonObj = new JSONObject();
		Map<String, IRI> aContextMap = Maps.newHashMap();
		append(CONTEXT_PROP, aContextMap);
	}
	
	@Override
	public void addContextEntry(String thePrefix, IRI theIRI) {
		// An object without a context gets an empty one first.
		if (!hasContext()) {
			setContextMap(Maps.newHashMap());
		}
		((Map) get(JsonLD.CONTEXT_PROP)).put(thePrefix, theIRI);
	}
	
	@Override
	public Map<String, IRI> getContextMap() {
		return (Map<String, IRI>) get(JsonLD.CONTEXT_PROP);
	}
	
	private boolean hasContext() {
		return containsKey(JsonLD.CONTEXT_PROP);
	}
	
	@Override
	public void setContextMap(Map<String, IRI> theContextMap) {
		append(CONTEXT_PROP, theContextMap);
	}
	
	@Override
	public JsonLD setProperty (String theProp, Boolean theVal) {
		append(theProp, theVal);
		return this;
	}
	
	@Override
	public Boolean getPropertyAsBoolean (String theProp) {
		return (Boolean)get(theProp);
	}
	
	@Override
	public JsonLD setProperty (String theProp, Character theVal) {
		// Stored as a one-character string, so it is written as a JSON string.
		append(theProp, theVal == null ? null : theVal.toString());
		return this;
	}
	
	/**
	 * Reads back the first character of the stored string, so it expects a non-empty string.
	 */
	@Override
	public Character getPropertyAsCharacter (String theProp) {
		String aVal = (String)get(theProp);
		return aVal == null ? null : aVal.charAt(0);
	}
	
	@Override
	public JsonLD setProperty (String theProp, Number theVal) {
		append(theProp, theVal);
		return this;
	}

	@Override
	public Number getPropertyAsNumber (String theProp) {
		return (Number)get(theProp);
	}
	
	@Override
	public JsonLD setProperty (String theProp, String theVal) {
		// Strings are stored as given; toJSONString escapes them once.
		append(theProp, theVal);
		return this;
	}
	
	@Override
	public String getPropertyAsString (String theProp) {
		return (String)get(theProp);
	}
	
	@Override
	public JsonLD setProperty (String theProp, JsonLD theVal) {
		append(theProp, theVal);
		return this;
	}
	
	@Override
	public JsonLD getPropertyAsJsonLD (String theProp) {
		return (JsonLD)get(theProp);
	}
	
	@Override
	public JsonLD setProperty (String theProp, List<Object> theVal) {
		append(theProp, theVal);
		return this;
	}
	
	@Override
	public List<Object> getPropertyAsList (String theProp) {
		return (List<Object>)get(theProp);
	}

	@Override
	public JsonLD setProperty (String theProp, IRI theVal) {
		append(theProp, getCanonicalURI(theVal));
		return this;
	}
	
	@Override
	public IRI getPropertyAsURI (String theProp) {
		if(get(theProp) != null) {
			return getInverseCanonicalURI(new IRI(get(theProp).toString()));
		}else{
			return null;
		}
	}
	
	/**
	 * A null id is stored as null; any other id is compacted first.
	 */
	@Override
	public JsonLD setId (IRI theId) {
		IRI aCononicalIRI = theId;
		if(theId != null) {
			aCononicalIRI = getCanonicalURI(theId);
		}
		append(JsonLD.ID_PROP, aCononicalIRI);
		return this;
	}
	
	/**
	 * getPropertyAsURI has already expanded the stored id once. When a context exists, the result
	 * goes through expandURI again, which changes it only if its text before the first colon is
	 * also a context prefix.
	 */
	@Override
	public IRI getId () {
		if(getPropertyAsURI(JsonLD.ID_PROP) != null && getContextMap() != null){
			return getInverseCanonicalURI(getPropertyAsURI(JsonLD.ID_PROP));
		}
		else {
			return getPropertyAsURI(JsonLD.ID_PROP);
		}
	}
	
	@Override
	public JsonLD setType (List<IRI> theTypeId) {
		append(JsonLD.TYPE_PROP, theTypeId);
		return this;
	}
	
	@Override
	public JsonLD addType(IRI aType) {
		if(getPropertyAsList(JsonLD.TYPE_PROP) == null) {
			setProperty(JsonLD.TYPE_PROP, Lists.newArrayList());
		}

		getPropertyAsList(JsonLD.TYPE_PROP).add(aType);
		return this;
	}
	
	@Override
	public List<IRI> getType () {
		// @type must hold a list whose elements are all IRI values; without @type the list is empty.
		List<Object> theTypes = getPropertyAsList(JsonLD.TYPE_PROP);
		List<IRI> theTypesCast = Lists.newArrayList();

		for (Object aTypeObj: theTypes == null ? theTypesCast : theTypes) {
			theTypesCast.add((IRI)aTypeObj);
		}
		
		return theTypesCast;
	}
	
	/**
	 * The single store path for every setter; the only change it makes is key canonicalisation
	 * inside put.
	 */
	@Override
	public JsonLD append(String theProp, Object theVal) {
		put(theProp, theVal);
		return this;
	}
	
	@Override
	public boolean containsProperty (String thePropName) {
		String aCanonicalProp = getCanonicalProperty(thePropName);
		return containsKey(aCanonicalProp);
	}
	
	private String getCanonicalProperty(String theProp) {
		String aCanonicalProp = new String(theProp);

		if (aCanonicalProp != null
				&& !isSpecialProp(aCanonicalProp)
				&& hasContext()
				&& aCanonicalProp.length() > 0) {
			
			// The leading colon puts the name under the empty prefix, which expandURI resolves
			// when the context maps the empty prefix to a namespace.
			if(!aCanonicalProp.contains(":")) {
				aCanonicalProp = ":" + aCanonicalProp;
			}
			else{
				aCanonicalProp = getCanonicalURI(new IRI(aCanonicalProp)).stringValue();
			}
		}
		return aCanonicalProp;
	}
	
	/**
	 * String keys are canonicalised before storing, so put(age) and get(age) agree while
	 * containsKey(age) looks for the raw key; keys of other types are stored unchanged.
	 */
	@Override
	public Object put(Object key, Object val) {
		String aCanonicalProp = "";
		if (key instanceof String) {
			aCanonicalProp = getCanonicalProperty(key.toString());
			return mJsonObj.put(aCanonicalProp,val);
		}
		else {
			return mJsonObj.put(key, val);
		}
	}
	
	@Override
	public Object get(Object key) {
		if(key instanceof String) {
			return mJsonObj.get(getCanonicalProperty(key.toString()));
		}
		else {
			return mJsonObj.get(key);
		}
	}
	
	/**
	 * A key is special when its first character is $ or @; null and empty strings are not special.
	 */
	private boolean isSpecialProp(String theStr) {
		if (theStr != null && theStr.length()>0) {
			return ((theStr.charAt(0) == '$') || (theStr.charAt(0) == '@'));
		} else {
			return false;
		}
	}
	
	protected Object getProperty(String theProp) {
		return get(theProp);
	}
	
	public static IRI expandURI(IRI theIRI, Map<String, IRI> theContext) {
		String aUriStr = theIRI.toString();
		int colIdx = aUriStr.indexOf(':');
		String anAbsoluteUri = aUriStr;
		if (colIdx>=0) {
			String aPrefix = aUriStr.substring(0, colIdx);
			if (theContext.containsKey(aPrefix)) {
				String theNamespace = theContext.get(aPrefix).toString();
				anAbsoluteUri = theNamespace + aUriStr.substring(colIdx+1);
			}
		}
		return new IRI(anAbsoluteUri);
	}
	
	public static IRI expandURI(String theURI, Map<String, IRI> theContext) {
		return expandURI(new IRI(theURI), theContext);
	}
	
	/**
	 * Replaces every occurrence of the first namespace found anywhere in the IRI text with its
	 * prefix and a colon, then stops. When several namespaces match, the map's iteration order
	 * picks the winner; with no match, the text is kept as given.
	 */
	public static IRI compactURI(IRI theIRI, Map<String,IRI> theContext) {
		String theURIStr = theIRI.stringValue();
		
		// A context read from JSON holds its namespaces as plain strings, so each is read as text.
		for(Map.Entry<String,IRI> aEntry : theContext.entrySet()){
			String aNamespace = String.valueOf((Object) aEntry.getValue());
			if(theURIStr.contains(aNamespace)){
				theURIStr = theURIStr.replace(aNamespace, aEntry.getKey()+":");
				break;
			
			}
		}
				
		return new IRI(theURIStr);
	}
	
	public static IRI compactURI(String theURI, Map<String,IRI> theContext){
		return compactURI(new IRI(theURI),theContext);
	}

	@Override
	public String toJSONString() {
		return mJsonObj.toJSONString();
	}
	
	@Override
	public String toString() {
		return toJSONString();
	}
	
	@Override
	public void clear() {
		mJsonObj.clear();
	}

	@Override
	public boolean containsKey(Object key) {
		return mJsonObj.containsKey(key);
	}

	/**
	 * An IRI argument is compacted first, matching the compacted form that setProperty stores.
	 */
	@Override
	public boolean containsValue(Object value) {
		Object aNewVal = value;
		if(value instanceof IRI) {
			aNewVal = getCanonicalURI((IRI)value);
		}
		return mJsonObj.containsValue(aNewVal);
	}

	@Override
	public Set entrySet() {
		return mJsonObj.entrySet();
	}


	@Override
	public boolean isEmpty() {
		return mJsonObj.isEmpty();
	}

	@Override
	public Set keySet() {
		return mJsonObj.keySet();
	}

	/**
	 * Copies keys straight into the JSON object without canonicalising them.
	 */
	@Override
	public void putAll(Map m) {
		mJsonObj.putAll(m);
	}

	@Override
	public Object remove(Object key) {
		return mJsonObj.remove(key);
	}

	@Override
	public int size() {
		return mJsonObj.size();
	}

	@Override
	public Collection values() {
		return mJsonObj.values();
	}
	
	@Override
	public void writeJSONString(Writer writer) throws IOException {
		mJsonObj.writeJSONString(writer);
	}
	
	@Override
	public int hashCode() {
		return mJsonObj.hashCode();
	}

	/**
	 * Another JsonLD is compared by its backing JSON object, so a wrapper around an equal object
	 * counts as equal; other arguments, such as a plain Map, go to JSONObject.equals.
	 */
	@Override
	public boolean equals(Object theOther) {
		if(theOther instanceof JsonLD) {
			return mJsonObj.equals(((JsonLD) theOther).asJSON());
		}
		else {
			return mJsonObj.equals(theOther);
		}
	}
	@Override
	public JSONObject asJSON() {
		return mJsonObj;
	}
	
	/**
	 * Compaction and, below, expansion apply only while a context map exists; otherwise the IRI
	 * passes through unchanged.
	 */
	private IRI getCanonicalURI(IRI theIRI) {
		if(getContextMap() != null) {
			return compactURI(theIRI, getContextMap());
		}
		else{
			return theIRI;
		}
	}
	
	private IRI getInverseCanonicalURI(IRI theIRI) {
		if(getContextMap() != null) {
			return expandURI(theIRI, getContextMap());
		}
		else{
			return theIRI;
		}
	}

}
