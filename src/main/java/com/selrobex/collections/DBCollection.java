/*
 * Declares the operations of a document-style collection of JSON-LD objects kept in a database:
 * writes, removals, lookups that return either a cursor or one object, counts, and dropping the
 * whole collection. Queries go through find, whose DBCursor is shaped by limit, skip, sort and
 * fields before reading. Every operation except getName can fail with CollectionsException.
 */
package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;

/**
 * A collection of JSON-LD objects stored in a database.
 */
public interface DBCollection {

	String getName();

	void insert(LDObject... theLDObjects) throws CollectionsException;

	void upsert(LDObject... theLDObjects) throws CollectionsException;

	void update(LDObject theSelector, LDObject theChanges) throws CollectionsException;

	void update(LDObject... theLDObjects) throws CollectionsException;

	void save(LDObject theLDObject) throws CollectionsException;

	void remove() throws CollectionsException;

	void remove(LDObject theSelector) throws CollectionsException;

	/**
	 * The forms without arguments apply no filter, so they cover every object in the collection.
	 */
	DBCursor find() throws CollectionsException;

	DBCursor find(LDObject theQuery) throws CollectionsException;

	DBCursor find(LDObject theRef, LDObject theProps) throws CollectionsException;

	LDObject findOne() throws CollectionsException;

	LDObject findOne(LDObject theQuery) throws CollectionsException;

	LDObject findOne(LDObject theRef, LDObject theProps) throws CollectionsException;

	long count() throws CollectionsException;

	long count(LDObject theQuery) throws CollectionsException;

	void drop() throws CollectionsException;
}
