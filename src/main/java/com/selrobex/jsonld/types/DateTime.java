/*
 * Makes xsd:dateTime values. The no-argument constructor uses the current moment and parse reads a
 * lexical string; both pass through the calendar constructor, which stores the calendar's XML form
 * with the xsd:dateTime type in the TypedValueImpl base. A new DatatypeFactory is obtained on each
 * use.
 */
package com.selrobex.jsonld.types;

import java.text.ParseException;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.vocabulary.XMLSchema;

/**
 * An xsd:dateTime value: {"@value": "2012-01-01T10:00:00Z", "@type": xsd:dateTime}.
 */
public class DateTime extends TypedValueImpl {

	/**
	 * The current date and time.
	 */
	public DateTime() {
		// A new GregorianCalendar holds the current time in the default time zone, so the stored
		// text carries that zone's offset.
		this(factory().newXMLGregorianCalendar(new GregorianCalendar()));
	}

	public DateTime(XMLGregorianCalendar theCalendar) {
		super(theCalendar.toXMLFormat(), new IRI(XMLSchema.DATETIME.stringValue()));
	}

	public static DateTime parse(String theValue) throws ParseException {
		try {
			return new DateTime(factory().newXMLGregorianCalendar(theValue));
		} catch (IllegalArgumentException e) {
			// The factory rejects bad text with an unchecked exception; here it becomes a checked
			// ParseException whose message is the text and whose error offset is 0.
			throw new ParseException(theValue, 0);
		}
	}

	private static DatatypeFactory factory() {
		try {
			return DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			// A missing XML datatype implementation is a setup fault, so it is raised unchecked.
			throw new IllegalStateException(e);
		}
	}
}
