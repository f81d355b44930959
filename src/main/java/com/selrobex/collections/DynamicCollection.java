/*
 * Declares a view over the objects matching the filter that getFilter returns; find and count take
 * an optional extra selector. Only findOne, count and the remove forms declare
 * CollectionsException.
 */
package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;

/**
 * A read view over the objects that match a filter.
 */
public interface DynamicCollection {

	String getName();

	LDObject getFilter();

	DBCursor find(LDObject theSelector);

	DBCursor find();

	LDObject findOne(LDObject theQuery) throws CollectionsException;

	LDObject findOne() throws CollectionsException;

	long count(LDObject theSelector) throws CollectionsException;

	long count() throws CollectionsException;

	void drop();

	void remove() throws CollectionsException;

	void remove(LDObject theSelector) throws CollectionsException;
}
