package com.selrobex.stardog.protocols.http.annex;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Conversions of request values and handler results for the annex service functions.
 */
public final class AnnexUtils {

	private AnnexUtils() {
	}

	public static String urlDecode(final String theValue) {
		try {
			return theValue == null ? null : URLDecoder.decode(theValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getFirstOrNull(final List<String> theValues) {
		return theValues == null || theValues.isEmpty() ? null : theValues.get(0);
	}

	/**
	 * The first value as a number; -1, which the handlers read as "not given", when it is
	 * missing or not a number.
	 */
	public static int toInt(final List<String> theValues) {
		try {
			return Integer.parseInt(getFirstOrNull(theValues));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The handler's JSON text as a JSON element; an empty text is JSON null.
	 */
	public static JsonElement toJson(final String theJson) {
		return JsonParser.parseString(theJson == null ? "" : theJson);
	}
}
