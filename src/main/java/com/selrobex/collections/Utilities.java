/*
 * Helpers for the collections code: UUID-based identifiers, conversion of Java values into RDF
 * values for query filters, merging of two LDObjects' properties, undoing backslash escapes, and
 * choosing an object's id or a fresh one.
 */
package com.selrobex.collections;

import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.jsonld.JsonLDImpl;
import com.selrobex.jsonld.types.IRI;
import com.selrobex.jsonld.types.JsonLDValue;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;

public final class Utilities {

    public static String generateCollectionId() {
        // Gives "Collection-" followed by a random UUID, with no namespace in front.
        return generateIndividualAsString("Collection");
    }

    public static IRI generateIndividualId(String theNamespace) {
        // theNamespace is joined with no separator added, so it must end with one, as the DB
        // namespaces do with ':'.
        return new IRI(theNamespace + generateIndividualAsString("StardogInd"));
    }

    public static String generateIndividualAsString(String thePrefix) {
        return thePrefix + "-" + UUID.randomUUID();
    }

    /**
     * Always returns a list, never null: one value for a scalar, all values of a List in order,
     * and an empty list for null or an unhandled type such as a Short.
     */
    public static List<Value> castValue(Object theObjVal, Map<String, IRI> theContext) {

        ValueFactory vFact = ValueFactoryImpl.getInstance();
        List<Value> aListVal = Lists.newArrayList();
        Value aVal = null;

        if (theObjVal instanceof IRI) {
            aVal = JsonLDImpl.expandURI((IRI) theObjVal, theContext);
        } else if (theObjVal instanceof JsonLDValue) {
            aVal = ((JsonLDValue) theObjVal).getLiteral();
        } else if (theObjVal instanceof Boolean) {
            // Each wrapper type maps to the value factory's typed literal for it; for example,
            // Integer 5 becomes an xsd:int literal and Long 5 an xsd:long literal.
            aVal = vFact.createLiteral(((Boolean) theObjVal).booleanValue());
        } else if (theObjVal instanceof String) {
            aVal = vFact.createLiteral(theObjVal.toString());
        } else if (theObjVal instanceof Character) {
            aVal = vFact.createLiteral(((Character) theObjVal).charValue());
        } else if (theObjVal instanceof Integer) {
            aVal = vFact.createLiteral(((Integer) theObjVal).intValue());
        } else if (theObjVal instanceof Long) {
            aVal = vFact.createLiteral(((Long) theObjVal).longValue());
        } else if (theObjVal instanceof Float) {
            aVal = vFact.createLiteral(((Float) theObjVal).floatValue());
        } else if (theObjVal instanceof Double) {
            aVal = vFact.createLiteral(((Double) theObjVal).doubleValue());
        } else if (theObjVal instanceof GregorianCalendar) {
            try {
                final GregorianCalendar aDate = (GregorianCalendar) theObjVal;
                // MONTH is zero-based, hence +1, and ZONE_OFFSET is in milliseconds, converted to
                // minutes, e.g. 3600000 ms gives 60. The time of day is dropped.
                final XMLGregorianCalendar aCal = DatatypeFactory.newInstance().newXMLGregorianCalendarDate(aDate.get(Calendar.YEAR),
                                                                                                           aDate.get(Calendar.MONTH) + 1,
                                                                                                           aDate.get(Calendar.DAY_OF_MONTH),
                                                                                                           aDate.get(Calendar.ZONE_OFFSET) / 60 / 1000);
                aVal = vFact.createLiteral(aCal);
            }
            catch (DatatypeConfigurationException dce) {
                // Throwables.propagate wraps the checked exception in a RuntimeException and
                // throws it, so a configuration failure is not silently turned into an empty list.
                Throwables.propagate(dce);
            }
        } else if (theObjVal instanceof List) {
            List<Object> aListOfObjs = (List<Object>) theObjVal;
            for (Object aObj : aListOfObjs) {
                // The recursion flattens nested lists, so [1, [2, 3]] gives three literals.
                aListVal.addAll(castValue(aObj, theContext));
            }
        }

        // Scalar branches set aVal while the List branch adds to the list directly, so only one of
        // the two fills the result.
        if (aVal != null)
            aListVal.add(aVal);

        return aListVal;
    }

    /**
     * 'Merge' properties of two LDObjects into a new LDObject. Keys found in only
     * one of them are copied; values of keys found in both are combined.
     */
    public static LDObject mergeProperties(LDObject theObj1, LDObject theObj2) {

        // theObj1's entries go in first. For a key found in both, theObj2's values come first in
        // the combined list: {a: 1} with {a: 2} gives {a: [2, 1]}, and {a: [1, 2]} with {a: 3}
        // gives {a: [3, 1, 2]}.
        LDObject aMergedObj = new BasicLDObject();
        Map<String, Object> aObj1Map = theObj1.getProperties();
        Map<String, Object> aObj2Map = theObj2.getProperties();

        Iterator aObj1Iter = aObj1Map.keySet().iterator();
        Object aProp;
        while (aObj1Iter.hasNext()) {
            aProp = aObj1Iter.next();
            aMergedObj.append(aProp.toString(), aObj1Map.get(aProp));
        }

        Iterator aObj2Iter = aObj2Map.keySet().iterator();
        Object aVal;
        Object aFVal;
        while (aObj2Iter.hasNext()) {
            aProp = aObj2Iter.next();
            aVal = aObj2Map.get(aProp);
            if (!aMergedObj.containsProperty(aProp.toString())) {
                aMergedObj.append(aProp.toString(), aVal);
            } else {
                // Two objects under the same key are merged recursively; an object beside a scalar
                // or list is gathered into a list like other values.
                if (aVal instanceof LDObject && aMergedObj.get(aProp) instanceof LDObject) {
                    // The recursive call takes theObj2's object first, so its values also lead in
                    // any lists inside the nested merge.
                    aMergedObj.append(aProp.toString(),
                                      mergeProperties((LDObject) aVal, (LDObject) aMergedObj.get(aProp)));
                } else if (aVal instanceof List) {
                    aFVal = aMergedObj.get(aProp);
                    // A copy, so theObj2's own list is left as it is.
                    aVal = Lists.newArrayList((List) aVal);
                    if (aFVal instanceof List) {
                        ((List) aVal).addAll((List) aFVal);
                    } else {
                        ((List) aVal).add(aFVal);
                    }
                    aMergedObj.append(aProp.toString(), aVal);
                } else {
                    List aValList = Lists.newArrayList();
                    aValList.add(aVal);
                    aFVal = aMergedObj.get(aProp);
                    if (aFVal instanceof List) {
                        aValList.addAll((List) aFVal);
                    } else {
                        aValList.add(aFVal);
                    }
                    aMergedObj.append(aProp.toString(), aValList);
                }
            }
        }
        return aMergedObj;
    }


    public static String unescape(String theStr) {
        theStr = theStr.replace("\\\"", "\"");
        theStr = theStr.replace("\\\\", "\\");
        theStr = theStr.replace("\\/", "/");
        theStr = theStr.replace("\\r", "\r");
        theStr = theStr.replace("\\n", "\n");
        theStr = theStr.replace("\\b", "\b");
        theStr = theStr.replace("\\f", "\f");
        theStr = theStr.replace("\\t", "\t");
        return theStr;
    }


    public static IRI ensureId(LDObject theLO) {
        // A generated id is only returned; theLO itself is not changed here.
        if (!theLO.hasId()) {
            return generateIndividualId(DB.DEFAULT_NAMESPACE);
        } else {
            return theLO.getId();
        }
    }

    public static IRI ensureIdWithNamespace(LDObject theLO, String theNamespace) {
        // Works like ensureId but uses theNamespace, which must end with its separator as in
        // generateIndividualId.
        if (!theLO.hasId()) {
            return generateIndividualId(theNamespace);
        } else {
            return theLO.getId();
        }
    }
}
