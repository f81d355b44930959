/*
 * Numbers the four search annex message types, as int constants and as named MessageType objects,
 * and gives their closed range so a dispatcher can claim a message by its number.
 */
package com.selrobex.stardog.protocols.http.annex;

import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

/**
 * The message types of the search annex, 2200 to 2203.
 */
public final class SearchServicePacketTypes {

	public interface Consts {
		int SEARCH = 2200;
		int PROPERTY_SEARCH = 2201;
		int CLASS_SEARCH = 2202;
		int INDIVIDUAL_SEARCH = 2203;
	}

	/**
	 * Both ends are included: 2200 through 2203 match and 2204 does not, so a fifth type needs the
	 * upper bound moved.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.SEARCH, Consts.INDIVIDUAL_SEARCH);

	public static final MessageType Search = new MessageType(Consts.SEARCH, "Search");
	public static final MessageType PropertySearch = new MessageType(Consts.PROPERTY_SEARCH, "PropertySearch");
	public static final MessageType ClassSearch = new MessageType(Consts.CLASS_SEARCH, "ClassSearch");
	public static final MessageType IndividualSearch = new MessageType(Consts.INDIVIDUAL_SEARCH, "IndividualSearch");

	private SearchServicePacketTypes() {
	}

	public static boolean contains(final MessageType theType) {
		return VALUE_RANGE.contains(theType.value());
	}
}
