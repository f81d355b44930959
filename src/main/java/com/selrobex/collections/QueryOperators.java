/*
 * Maps the comparison keys a filter object may hold to Sesame algebra comparison operators: query
 * building can test a key with isOperator, then translate it with getCompareOp on the shared
 * instance. The table is immutable and built once, with the class.
 */
package com.selrobex.collections;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.openrdf.query.algebra.Compare.CompareOp;

/**
 * The comparison operators a filter object may use as keys, e.g. {"age": {"$gt": 30}}.
 */
public final class QueryOperators {

	private static final QueryOperators INSTANCE = new QueryOperators();

	/**
	 * Six keys; $lte and $gte map to LE and GE.
	 */
	private static final Map<String, CompareOp> OPERATORS = ImmutableMap.<String, CompareOp>builder()
			.put("$eq", CompareOp.EQ)
			.put("$ne", CompareOp.NE)
			.put("$lt", CompareOp.LT)
			.put("$lte", CompareOp.LE)
			.put("$gt", CompareOp.GT)
			.put("$gte", CompareOp.GE)
			.build();

	private QueryOperators() {
	}

	public static QueryOperators getInstance() {
		return INSTANCE;
	}

	/**
	 * Matching is exact and case-sensitive, so "$GT" is not an operator.
	 */
	public static boolean isOperator(String theKey) {
		return OPERATORS.containsKey(theKey);
	}

	/**
	 * Returns null for any key that isOperator rejects.
	 */
	public CompareOp getCompareOp(String theOperator) {
		return OPERATORS.get(theOperator);
	}
}
