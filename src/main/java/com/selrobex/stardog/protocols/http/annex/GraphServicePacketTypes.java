/*
 * Numbers the twelve request message types of the graph annex in two forms: int constants for
 * switch labels, and MessageType objects that pair each number with its name. It also gives the
 * closed range over all of them, so a dispatcher can claim a message with contains. The numbers
 * run without gaps from GET_GENERIC_RESOURCE to PATCH_RESOURCE, and the range is built from those
 * two ends.
 */
package com.selrobex.stardog.protocols.http.annex;

import com.selrobex.common.protocols.rpc.MessageType;
import com.google.common.collect.Range;

/**
 * The message types of the graph annex, 2000 to 2011.
 */
public final class GraphServicePacketTypes {

	/**
	 * Because the constants sit in a nested interface, they are compile-time ints and can be used
	 * as case labels.
	 */
	public interface Consts {
		int GET_GENERIC_RESOURCE = 2000;
		int CREATE_GENERIC_RESOURCE = 2001;
		int UPDATE_GENERIC_RESOURCE = 2002;
		int DELETE_GENERIC_RESOURCE = 2003;
		int GET_COLLECTION = 2004;
		int GET_COLLECTION_BY_PROPERTY = 2005;
		int GET_RESOURCE = 2006;
		int CREATE_RESOURCE = 2007;
		int UPDATE_RESOURCE = 2008;
		int DELETE_RESOURCE = 2009;
		int NAMESPACES = 2010;
		int PATCH_RESOURCE = 2011;
	}

	/**
	 * Range.closed includes both ends, so 2000 and 2011 fall inside and 2012 does not. A new type
	 * added above PATCH_RESOURCE is rejected by contains until the upper bound here is moved.
	 */
	public static final Range<Integer> VALUE_RANGE = Range.closed(Consts.GET_GENERIC_RESOURCE, Consts.PATCH_RESOURCE);

	public static final MessageType GetGenericResource = new MessageType(Consts.GET_GENERIC_RESOURCE, "GetGenericResource");
	public static final MessageType CreateGenericResource = new MessageType(Consts.CREATE_GENERIC_RESOURCE, "CreateGenericResource");
	public static final MessageType UpdateGenericResource = new MessageType(Consts.UPDATE_GENERIC_RESOURCE, "UpdateGenericResource");
	public static final MessageType DeleteGenericResource = new MessageType(Consts.DELETE_GENERIC_RESOURCE, "DeleteGenericResource");
	public static final MessageType GetCollection = new MessageType(Consts.GET_COLLECTION, "GetCollection");
	public static final MessageType GetCollectionByProperty = new MessageType(Consts.GET_COLLECTION_BY_PROPERTY, "GetCollectionByProperty");
	public static final MessageType GetResource = new MessageType(Consts.GET_RESOURCE, "GetResource");
	public static final MessageType CreateResource = new MessageType(Consts.CREATE_RESOURCE, "CreateResource");
	public static final MessageType UpdateResource = new MessageType(Consts.UPDATE_RESOURCE, "UpdateResource");
	public static final MessageType DeleteResource = new MessageType(Consts.DELETE_RESOURCE, "DeleteResource");
	public static final MessageType Namespaces = new MessageType(Consts.NAMESPACES, "Namespaces");
	public static final MessageType PatchResource = new MessageType(Consts.PATCH_RESOURCE, "PatchResource");

	private GraphServicePacketTypes() {
	}

	/**
	 * Only the number is tested, not the name, so any MessageType whose value lies in the range
	 * counts.
	 */
	public static boolean contains(final MessageType theType) {
		return VALUE_RANGE.contains(theType.value());
	}
}
