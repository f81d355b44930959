/*
 * Wraps another JsonLD and passes every call straight to it, so all state lives in the wrapped
 * object. The class is not final, so a subclass can override single calls while the rest still
 * reach the delegate. The no-argument constructor wraps a fresh JsonLDImpl, which starts with an
 * empty context. Setters return whatever the delegate returns; with JsonLDImpl that is the
 * delegate itself, so a chain of calls continues on it rather than on this wrapper.
 */
package com.selrobex.jsonld;

import com.selrobex.jsonld.types.IRI;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class ForwardingJsonLD implements JsonLD {

    /**
     * The delegate that holds all state; fixed at construction.
     */
    private final JsonLD mJsonLD;
    
    /**
     * The given object is kept by reference, not copied. A null delegate makes every later call
     * throw a NullPointerException.
     */
    public ForwardingJsonLD(JsonLD aJsonLD) {
        mJsonLD = aJsonLD;
    }
    
    public ForwardingJsonLD() {
        mJsonLD = new JsonLDImpl();
    }

    @Override
    public String toJSONString() {
        return mJsonLD.toJSONString();
    }
    
    /**
     * Yields the delegate's JSON text rather than an identity string.
     */
    @Override
    public String toString() {
        return toJSONString();
    }
    
    @Override
    public void clear() {
        mJsonLD.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return mJsonLD.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return mJsonLD.containsValue(value);
    }

    @Override
    public Set entrySet() {
        return mJsonLD.entrySet();
    }

    @Override
    public Object get(Object key) {
        return mJsonLD.get(key);
    }

    @Override
    public boolean isEmpty() {
        return mJsonLD.isEmpty();
    }

    @Override
    public Set keySet() {
        return mJsonLD.keySet();
    }

    /**
     * The delegate may canonicalise the name first (JsonLDImpl does), so containsProperty and
     * containsKey can disagree for the same string.
     */
    @Override
    public boolean containsProperty(String thePropName) {
        return mJsonLD.containsProperty(thePropName);
    }

    @Override
    public Object put(Object key, Object val) {
        return mJsonLD.put(key, val);
    }

    @Override
    public void putAll(Map m) {
        mJsonLD.putAll(m);
    }

    @Override
    public Object remove(Object key) {
        return mJsonLD.remove(key);
    }

    @Override
    public int size() {
        return mJsonLD.size();
    }

    @Override
    public Collection values() {
        return mJsonLD.values();
    }

    @Override
    public void addContextEntry(String thePrefix, IRI theIRI) {
        mJsonLD.addContextEntry(thePrefix, theIRI);
    }

    @Override
    public Map<String, IRI> getContextMap() {
        return mJsonLD.getContextMap();
    }

    @Override
    public void setContextMap(Map<String, IRI> theContextMap) {
        mJsonLD.setContextMap(theContextMap);
    }

    @Override
    public JsonLD setProperty(String theProp, Boolean theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public Boolean getPropertyAsBoolean(String theProp) {
        return mJsonLD.getPropertyAsBoolean(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, Character theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public Character getPropertyAsCharacter(String theProp) {
        return mJsonLD.getPropertyAsCharacter(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, Number theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public Number getPropertyAsNumber(String theProp) {
        return mJsonLD.getPropertyAsNumber(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, String theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public String getPropertyAsString(String theProp) {
        return mJsonLD.getPropertyAsString(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, IRI theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public IRI getPropertyAsURI(String theProp) {
        return mJsonLD.getPropertyAsURI(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, JsonLD theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public JsonLD getPropertyAsJsonLD(String theProp) {
        return mJsonLD.getPropertyAsJsonLD(theProp);
    }

    @Override
    public JsonLD setProperty(String theProp, List<Object> theVal) {
        return mJsonLD.setProperty(theProp, theVal);
    }

    @Override
    public List<Object> getPropertyAsList(String theProp) {
        return mJsonLD.getPropertyAsList(theProp);
    }

    /**
     * Id storage and any compaction of the id are decided by the delegate.
     */
    @Override
    public JsonLD setId(IRI theId) {
        return mJsonLD.setId(theId);
    }

    @Override
    public IRI getId() {
        return mJsonLD.getId();
    }

    @Override
    public JsonLD setType(List<IRI> theTypeId) {
        return mJsonLD.setType(theTypeId);
    }

    @Override
    public JsonLD addType(IRI theType) {
        return mJsonLD.addType(theType);
    }

    @Override
    public List<IRI> getType() {
        return mJsonLD.getType();
    }

    /**
     * Stores the value without the typed conversions that setProperty may apply in the delegate.
     */
    @Override
    public JsonLD append(String theProp, Object theVal) {
        return mJsonLD.append(theProp, theVal);
    }

    /**
     * Exposes the delegate itself; equals uses it to compare two wrappers, and changes made
     * through it show in this wrapper.
     */
    public JsonLD getJsonLD() {
        return mJsonLD;
    }
	
    /**
     * Streams the delegate's JSON to the writer; an IOException from the writer propagates.
     */
    @Override
    public void writeJSONString(Writer writer) throws IOException {
        mJsonLD.writeJSONString(writer);
    }

    /**
     * Uses the delegate's hash, so a wrapper and the object it wraps hash alike, in line with
     * equals.
     */
    @Override
    public int hashCode() {
        return mJsonLD.hashCode();
    }

    /**
     * Another wrapper is unwrapped one level before comparing, so two wrappers around equal
     * objects are equal. Any other argument, such as a JsonLDImpl or a plain map, is compared by
     * the delegate's own equals.
     */
    @Override
    public boolean equals(Object theOther) {
        if(theOther instanceof ForwardingJsonLD) {
            return mJsonLD.equals(((ForwardingJsonLD) theOther).getJsonLD());
        }
        else {
            return mJsonLD.equals(theOther);
        }
    }

    /**
     * Hands out the delegate's backing JSON object, which JsonLDImpl.equals uses when it compares
     * itself with a wrapper.
     */
    @Override
    public JSONObject asJSON() {
        return mJsonLD.asJSON();
    }

}
