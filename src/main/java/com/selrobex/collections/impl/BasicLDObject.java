/*
 * Wraps a JsonLD map as an LDObject and turns JSON text into one. fromString parses text with
 * json-simple and hands the top-level JSONObject to parseJSON, which fills the target object entry
 * by entry. Nested objects recurse through parseJSON, and arrays go through parseArray, which can
 * call back into parseJSON. Values carrying "@value" become JsonLDValue instances through
 * getJsonLDValue. getProperties gives the expanded-key view that the collections read when
 * building statements, using the shared static SPECIAL_PROPS_MAPPING to rename or drop special
 * keys.
 */
package com.selrobex.collections.impl;

import com.selrobex.collections.LDObject;
import com.selrobex.collections.QueryOperators;
import com.selrobex.collections.Utilities;
import com.selrobex.jsonld.ForwardingJsonLD;
import com.selrobex.jsonld.JsonLD;
import com.selrobex.jsonld.JsonLDImpl;
import com.selrobex.jsonld.types.DateTime;
import com.selrobex.jsonld.types.IRI;
import com.selrobex.jsonld.types.JsonLDValue;
import com.selrobex.jsonld.types.LanguageTaggedString;
import com.selrobex.jsonld.types.TypedValueImpl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * A basic concrete implementation of {@link com.selrobex.collections.LDObject}
 */
public class BasicLDObject extends ForwardingJsonLD implements LDObject {

    private static final long serialVersionUID = 5503331609699703565L;

    /** Mapping for special properties (i.e. rdf:type) */
    public static final Map<String, String> SPECIAL_PROPS_MAPPING = Maps.newHashMap();

    // Filled once, so objects built through any constructor map @type and skip @context and @id.
    static {
        // A key mapped to null is recognised but dropped by getProperties, while a key absent from
        // this map is kept and expanded; so "@context" and "@id" never appear among the
        // properties.
        SPECIAL_PROPS_MAPPING.put("@context", null);
        // Both "@type" and "rdf:type" map to the same RDF type IRI, so in getProperties they land
        // on one expanded key and, if both are present, the one iterated later overwrites the
        // other.
        SPECIAL_PROPS_MAPPING.put("@type", RDF.TYPE.stringValue());
        SPECIAL_PROPS_MAPPING.put("rdf:type", RDF.TYPE.stringValue());
        SPECIAL_PROPS_MAPPING.put("@id", null);
    }

    /**
     * Defines a new BasicLDObject wrapping the given JsonLD object
     */
    public BasicLDObject(JsonLD aJsonLD) {
        super(aJsonLD);
    }

    /**
     * Defines a new BasicLDObject with the default prefixes,
     * the given default namespace and the given id
     */
    public BasicLDObject(IRI theNamespace, IRI theId) {
        // The prefix entries below are added after the wrapped JsonLD is set up, so they sit on
        // the object's own context.
        super();
        // TODO Dynamically load these
        addContextEntry("rdf",     new IRI("http://www.w3.org/1999/02/22-rdf-syntax-ns#"));
        addContextEntry("rdfs",    new IRI("http://www.w3.org/2000/01/rdf-schema#"));
        addContextEntry("owl",     new IRI("http://www.w3.org/2002/07/owl#"));
        addContextEntry("sesame",  new IRI("http://www.openrdf.org/schema/sesame#"));
        addContextEntry("xml",     new IRI("http://www.w3.org/2001/XMLSchema#"));
        addContextEntry("foaf",    new IRI("http://xmlns.com/foaf/0.1/"));
        addContextEntry("col", new IRI("tag:stardog:collections:"));
        setDefaultNamespace(theNamespace);				

        // A null id leaves the object without one, so hasId() is false; BasicLDObject() reaches
        // here with null.
        if (theId != null) setId(theId);
    }

    /**
     * Basic constructor
     */
    public BasicLDObject(IRI theId) {
        // Trace of the chain: BasicLDObject() passes (IRI) null here, which adds the default
        // prefixes and this default namespace but sets no id.
        this(new IRI("tag:stardog:collections:ns:"), theId);
    }

    /**
     * Basic constructor
     */
    public BasicLDObject(String theId) {
        this(new IRI(theId));
    }

    /**
     * Creates an LDObject with a single initial value
     */
    public BasicLDObject(String theProp, Object theVal) {
        // this() supplies the default prefixes and no id before the single property is appended.
        this();
        append(theProp, theVal);
    }

    /**
     * Simple constructor
     */
    public BasicLDObject() {
        this((IRI) null);
    }

    public void setDefaultNamespace(String theNamespace) {
        setDefaultNamespace(new IRI(theNamespace));
    }

    /**
     * @see com.selrobex.collections.LDObject#setDefaultNamespace(String)
     */
    public void setDefaultNamespace(IRI theNamespace) {
        // The default namespace is just a context entry with an empty name, so calling this again
        // replaces the earlier one.
        addContextEntry("", theNamespace);
    }    

    @Override
    public boolean hasId() {
        return getId() != null;
    }

    @Override
    public LDObject withoutContext() {
        // Mutates this object in place and returns it, so a chained call sees the same instance
        // without its @context key.
        remove("@context");

        return this;
    }

    @Override
    public LDObject append(String theProp, Object theVal) {
        // Re-declared only to narrow the return type to LDObject, so calls can be chained on it.
        super.append(theProp, theVal);

        return this;
    }

    @Override
    public Map<String, Object> getProperties() {
        // A fresh map is built on each call; its keys are new, but the values are the same
        // references held by this object.
        Map<String, Object> aPropMap = Maps.newHashMap();
        Set<Map.Entry<String, Object>> aSet = entrySet();
        for (Map.Entry<String, Object> anEntry : aSet) {
            String aProp = anEntry.getKey();
            // Query-operator keys are copied as written, with no expansion against the context.
            if (QueryOperators.isOperator(aProp)) {
                aPropMap.put(aProp, anEntry.getValue());
            } else {   
                //mapped special properties are renamed, unmapped ones (@context, @id) are skipped
                if (SPECIAL_PROPS_MAPPING.containsKey(aProp) 
                        && SPECIAL_PROPS_MAPPING.get(aProp) != null) {
                    // For example "@type" becomes the RDF type IRI string, which is then passed
                    // through expandURI like any other key.
                    aProp = SPECIAL_PROPS_MAPPING.get(aProp);
                    aPropMap.put(JsonLDImpl.expandURI(aProp, getContextMap()).stringValue(), anEntry.getValue());
                } else {
                    if (!SPECIAL_PROPS_MAPPING.containsKey(aProp)) {
                        // An ordinary key such as "foaf:name" is expanded against this object's
                        // context map before it is used as the map key.
                        aPropMap.put(JsonLDImpl.expandURI(aProp, getContextMap()).stringValue(), anEntry.getValue());
                    }
                }                
            }
        }
        return aPropMap;
    }

    @Override
    public String toJSONString() {
        return super.toJSONString();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object theOther) {
        return super.equals(theOther);
    }

    @Override
    public String toString() {        
        // Printing an object therefore shows its JSON-LD text rather than the identity string.
        return toJSONString();
    }

    /**
     * Creates a LDObject from a JSON string
     */
    public static LDObject fromString(String theStr) {
        // Only text whose top level is a JSON object passes this cast.
        JSONObject aJson = (JSONObject) JSONValue.parse(theStr);
        LDObject aLDObj = new BasicLDObject();

        // iterate a map
        parseJSON(aLDObj, aJson, false);
        return aLDObj;
    }

    public static void parseJSON(LDObject theLDObj, JSONObject theJSONObj, boolean theIsContext) {
        Set<Map.Entry<Object, Object>> aProps = theJSONObj.entrySet();
        for (Map.Entry aEntry : aProps) {
            String aName = aEntry.getKey().toString();
            Object aVal = aEntry.getValue();
            // The match uses contains, so any key containing "@id" sets the id from the value's
            // toString().
            if (aName.contains("@id")) {
                theLDObj.setId(new IRI(aVal.toString()));
            } else if (aVal instanceof String) {
                if (isValidUri(aVal.toString())) {
                    // Example: {"@type":"foaf:Person"} calls addType, while a URI-like string
                    // under an ordinary key outside a context is stored as an unescaped string,
                    // not an IRI.
                    if (theIsContext || aName.contains("@type")) {
                        if (aName.contains("@type")) {
                            theLDObj.addType(new IRI(aVal.toString()));
                        } else {
                            theLDObj.setProperty(aName, new IRI(aVal.toString()));
                        }
                    } else {
                        theLDObj.setProperty(aName, Utilities.unescape(aVal.toString()));
                    }
                } else {
                    theLDObj.setProperty(aName, Utilities.unescape(aVal.toString()));
                }
            } else if (aVal instanceof JSONObject) {
                JSONObject aValObj = (JSONObject) aVal;
                if (aValObj.containsKey("@value")) {
                    // An object with "@value" is a literal, so it is appended as a single typed
                    // value rather than nested as a child object.
                    theLDObj.append(aName, getJsonLDValue(aValObj));
                } else {
                    LDObject aContainer = null; 
                    // This test uses equals, but the recursion flag below uses contains, so a key
                    // like "x@context" gets a context-flagged child that keeps its @context entry.
                    if (aName.equals("@context") || aName.equals("@value")) {
                        aContainer = new BasicLDObject().withoutContext();
                    } else {
                        aContainer = new BasicLDObject();
                    }
                    // Recursion builds the child fully before it is attached to the parent.
                    parseJSON(aContainer, aValObj, aName.contains("@context"));
                    theLDObj.setProperty(aName, aContainer);
                } 
            } else if (aVal instanceof JSONArray) {
                JSONArray aValArr = (JSONArray) aVal;       
                theLDObj.setProperty(aName, parseArray(aValArr));                
            } else {                
                theLDObj.append(aName, aVal);
            }
        }
    }

    /**
     * TODO This method needs to enhanced to deal with more complex lists
     */
    private static List parseArray(JSONArray theJSONArray) {
        List<Object> aList = Lists.newArrayList();
        for (int i=0; i<theJSONArray.size(); i++) {
            Object aVal = theJSONArray.get(i);
            // Unlike parseJSON, any string here that passes isValidUri becomes an IRI regardless
            // of its key, because array items carry no key.
            if (aVal instanceof String) {
                if (isValidUri(aVal.toString())) {
                    aList.add(new IRI(aVal.toString()));

                } else {
                    aList.add(Utilities.unescape(aVal.toString()));
                }
            } else if (aVal instanceof JSONObject) {
                JSONObject aValObj = (JSONObject) aVal;
                if (aValObj.containsKey("@value")) {
                    aList.add(getJsonLDValue(aValObj));
                } else {
                    LDObject aLDObj = new BasicLDObject();
                    // Objects inside arrays are always parsed with theIsContext false.
                    parseJSON(aLDObj, aValObj, false);
                    aList.add(aLDObj);
                }
            } else if (aVal instanceof JSONArray) {
                JSONArray aValArr = (JSONArray) aVal;
                // A nested array stays a nested List, keeping its structure.
                aList.add(parseArray(aValArr));           
            } else {
                aList.add(aVal);
            }
        }
        return aList;
    }

    /**
     * Builds a JsonLDValue based on the type of the JSONObject
     */
    private static JsonLDValue getJsonLDValue(JSONObject theValObj) {
        JsonLDValue aJsonLdVal;
        // @type is checked first, so {"@value":"x","@type":T,"@language":"en"} yields a typed
        // value and the language is discarded.
        if (theValObj.containsKey("@type")) {
            if (theValObj.get("@type").toString().equals(XMLSchema.DATETIME.stringValue())) {
                try {
                    // A dateTime value that fails to parse is kept as written, with its type.
                    aJsonLdVal = DateTime.parse(theValObj.get("@value").toString());
                } catch (ParseException pe) {
                    aJsonLdVal = new TypedValueImpl(theValObj.get("@value").toString(), new IRI(XMLSchema.DATETIME.stringValue()));
                }
            } else {
                aJsonLdVal = new TypedValueImpl(theValObj.get("@value").toString(), new IRI(theValObj.get("@type").toString()));
            }
        } else if (!theValObj.containsKey("@language")) {
            // A value with neither @type nor @language is a plain string.
            aJsonLdVal = new TypedValueImpl(theValObj.get("@value").toString(), new IRI(XMLSchema.STRING.stringValue()));
        } else {
            aJsonLdVal = new LanguageTaggedString(theValObj.get("@value").toString(), theValObj.get("@language").toString());   
        }
        return aJsonLdVal;
    }

    /**
     * Validates whether a string is a URI or not
     */
    private static boolean isValidUri(String theUriStr) {
        try {
            // Empty strings and strings with a space are rejected before the IRI constructor runs,
            // so "a b" is never a URI; any exception from the constructor also means false.
            if (theUriStr.length() == 0 || theUriStr.contains(" ") ) return false;
            new IRI(theUriStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
