/*
 * Builds a SPARQL SELECT query one step at a time and renders it to a string. A new builder
 * selects distinct ?s. addFilter and orderBy add patterns and filters from query-by-example
 * LDObjects, recording in mPropVarMap which variable each property got, while limit, offset and
 * from adjust the same query. allProperties and getProperties replace the whole query with one
 * that selects ?p ?o of one subject, discarding earlier steps. renderQuery adds a match-all
 * pattern when nothing set a projection.
 */
package com.selrobex.collections;

import com.selrobex.collections.exceptions.CollectionsException;
import com.selrobex.collections.impl.BasicLDObject;
import com.selrobex.jsonld.types.IRI;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.algebra.Compare;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.queryrender.QueryRenderer;
import org.openrdf.queryrender.builder.GroupBuilder;
import org.openrdf.queryrender.builder.QueryBuilder;
import org.openrdf.queryrender.builder.QueryBuilderFactory;
import org.openrdf.queryrender.builder.ValueExprFactory;
import org.openrdf.queryrender.sparql.SPARQLQueryRenderer;

/**
 * Simple SPARQL query builder.
 */
public class SPARQLBuilder {

	
	QueryRenderer mRenderer;
	QueryBuilder<ParsedTupleQuery> mBuilder;
	public static String SUBJECT_VAR = "s";
	public static String PREDICATE_VAR = "p";
	public static String OBJECT_VAR = "o";
	
	/**
	 * Property key to the variable bound to it; for example, the first filtered property gets
	 * var1. orderBy reads this map to find what to sort on.
	 */
	private Map<String, String> mPropVarMap;
	private final String VAR_PREFIX = "var";
	private int varCount = 1;
	/**
	 * Set once any pattern is added; while it is false, renderQuery adds the ?s ?p ?o group so the
	 * query has a body.
	 */
	private boolean hasProjection = false;
	
	private SPARQLBuilder() {
		mRenderer = new SPARQLQueryRenderer();
		mBuilder = QueryBuilderFactory.select(SUBJECT_VAR).distinct();
		mPropVarMap = Maps.newHashMap();
	}
	
	
	/**
	 * Construct a query with a filter based on query by example LDObject.
	 */
	public SPARQLBuilder addFilter(LDObject theFilterObj) {
		if(theFilterObj != null && (theFilterObj.hasId() || !theFilterObj.getProperties().isEmpty())) {
			// Any filter with an id or a property counts as a projection, so renderQuery will not
			// add the catch-all ?s ?p ?o group.
			hasProjection = true;
			GroupBuilder<ParsedTupleQuery, QueryBuilder<ParsedTupleQuery>> aGrpBuilder =
					mBuilder.group();
			
			Map<String, Object> aProps = theFilterObj.getProperties();
			Map<String, IRI> aContextMap = theFilterObj.getContextMap();
			
			if(theFilterObj.hasId()) {
				// With an id, only the subject is constrained and the object's properties are
				// ignored.
				aGrpBuilder.atom(SUBJECT_VAR, PREDICATE_VAR, OBJECT_VAR);
				aGrpBuilder.filter(SUBJECT_VAR, Compare.CompareOp.EQ, theFilterObj.getId());
			} else {
			
				for(Map.Entry<String, Object> aEntry : aProps.entrySet()) {
					String aAbsProp = aEntry.getKey();
					// Each property gets its own variable: {"age": [30, 40]} as the first property
					// yields ?s <age> ?var1 FILTER(?var1 = 30 || ?var1 = 40). The key is used as
					// the IRI exactly as given.
					aGrpBuilder.atom(SUBJECT_VAR, new IRI(aAbsProp), VAR_PREFIX + varCount);
					//Handle dynamic ops:
					if(aEntry.getValue() instanceof LDObject) {
						LDObject aFilterOpLO = (LDObject)aEntry.getValue();
						Map<String, Object> aOpProps = aFilterOpLO.getProperties();
						// Each operator key of a nested object becomes a comparison on the
						// variable. An object operand is compared by its id, any other operand by
						// its first cast value, and keys that are not operators are skipped.
						if(aOpProps.size() > 0) {
							for(Map.Entry<String, Object> aOpEntry : aOpProps.entrySet()) {
								if(QueryOperators.isOperator(aOpEntry.getKey())) {
									Compare.CompareOp aCompOp =	QueryOperators.getInstance().
									getCompareOp(aOpEntry.getKey());
									
									Value aFilterVal = null;
									if(aOpEntry.getValue() instanceof LDObject) {
										aFilterVal = ((LDObject)aOpEntry.getValue()).getId();
									} else {
										aFilterVal = Utilities.castValue(aOpEntry.getValue(), aFilterOpLO.getContextMap()).get(0);
									}
									aGrpBuilder.filter(VAR_PREFIX + varCount, aCompOp, aFilterVal);
								}
							}
						} else {
							// A nested object without properties matches by its id; with no id
							// either, only the atom remains.
							if(aFilterOpLO.hasId()) {
								aGrpBuilder.filter(VAR_PREFIX + varCount, Compare.CompareOp.EQ, aFilterOpLO.getId());
							}
						}
						
					} else if(aEntry.getValue() != null){
						// Several values are joined with OR, so any one of them matches. A null
						// value adds no filter, leaving an atom that only requires the property to
						// exist.
						List<Value> aValues = Utilities.castValue(aEntry.getValue(), aContextMap);
						List<ValueExpr> aEqValueExp = Lists.newArrayList();
						for(Value aVal : aValues) {
							aEqValueExp.add(ValueExprFactory.eq(VAR_PREFIX + varCount, aVal));
						}
						aGrpBuilder.filter(getOrValueExpression(aEqValueExp));
					}
					
					// A property seen again in a later call overwrites its entry with the newer
					// variable.
					mPropVarMap.put(aAbsProp, VAR_PREFIX + varCount);
					varCount++;
				}
			} 
			mBuilder = aGrpBuilder.closeGroup();
		}
		return this;
	}
	
	/**
	 * Limit the number of results
	 */
	public SPARQLBuilder limit(int theLimit) {
		mBuilder.limit(theLimit);
		return this;
	}
	
	/**
	 * Apply offset.
	 */
	public SPARQLBuilder offset(int theOffset) {
		mBuilder.offset(theOffset);
		return this;
	}
	
	/**
	 * Sorts by each property's number: a negative number sorts descending and any other ascending,
	 * so {"name": -1} gives ORDER BY DESC(?varN). Each property is first bound through addFilter
	 * with a null value, so subjects lacking it drop out of the results.
	 */
	public SPARQLBuilder orderBy(LDObject theOrderByObj) {
		if(theOrderByObj != null) {
			
			/* Basic property filter to apply order by to */
			LDObject aFilterSetting = new BasicLDObject();
			for(String aProp : theOrderByObj.getProperties().keySet()) {
				aFilterSetting.append(aProp, null);
			}
			addFilter(aFilterSetting);
			
			String aVar;
			int aOrderFlag;
			for(String aProp : theOrderByObj.getProperties().keySet()) {
				aVar = mPropVarMap.get(aProp);
				aOrderFlag = theOrderByObj.getPropertyAsNumber(aProp).intValue();
				if(aOrderFlag < 0 ) {
					mBuilder.orderByDesc(aVar);
				} else {
					mBuilder.orderByAsc(aVar);
				}
			}
		}
		return this;
	}
	
	
	public SPARQLBuilder from(IRI theGraph) {
		if(theGraph != null) {
			mBuilder.from(theGraph);
		}
		return this;
	}
	
	
	/**
	 * Nests to the right: [a, b, c] becomes a || (b || c); a single element is returned as is and
	 * an empty list gives null.
	 */
	private ValueExpr getOrValueExpression(List<ValueExpr> theList) {
		if(theList.size() > 2) {
			return ValueExprFactory.or(theList.get(0), getOrValueExpression(theList.subList(1, theList.size())));
		} else if(theList.size() == 2) {
			return ValueExprFactory.or(theList.get(0), theList.get(1));
		} else if(theList.size() == 1) {
			return theList.get(0);
		}
		return null;
	}
	
	
	@SuppressWarnings("unused")
	private ValueExpr getAndValueExpression(List<ValueExpr> theList) {
		return ValueExprFactory.and(theList.get(0), getOrValueExpression(theList.subList(1, theList.size())));
	}
	
	
	/**
	 * ?s ?p ?o matches every triple, so with the distinct ?s projection every subject is returned.
	 */
	public SPARQLBuilder addAll() {
		 mBuilder
		  .group()
		  .atom(SUBJECT_VAR, PREDICATE_VAR, OBJECT_VAR)
		 .closeGroup();
		 return this;
	}
	
	
	public SPARQLBuilder allProperties(IRI theSubjectIRI) {
		hasProjection = true;
		// The whole query is replaced, so earlier filters, limit, offset and graph are lost;
		// hasProjection keeps renderQuery from adding the catch-all group.
		mBuilder =
		   QueryBuilderFactory.select(PREDICATE_VAR, OBJECT_VAR)
		   .group()
		   .atom(theSubjectIRI, PREDICATE_VAR, OBJECT_VAR)
		   .closeGroup();
		return this;
	}
	
	
	public SPARQLBuilder getProperties(IRI theSubjectIRI, LDObject theProperties) {
		hasProjection = true;
		mBuilder = QueryBuilderFactory.select(PREDICATE_VAR, OBJECT_VAR);
		Map<String, Object> aFields = theProperties.getProperties();
		GroupBuilder<ParsedTupleQuery, QueryBuilder<ParsedTupleQuery>> aGrpBuilder =
				mBuilder.group().
				  atom(theSubjectIRI, PREDICATE_VAR, OBJECT_VAR);
		List<ValueExpr> aExprProps = Lists.newArrayList();
		//Build filter on include/excludes (ie. 1/0)
		Integer aIncludeFlag = 0;
		for(Map.Entry<String, Object> aEntry : aFields.entrySet()) {
			// Each value must parse as an integer through toString, or NumberFormatException is
			// thrown. Only 1 includes a predicate, so {"name": 1, "age": 0} gives FILTER(?p =
			// <name>).
			aIncludeFlag = Integer.parseInt(aEntry.getValue().toString());
			
			if(aIncludeFlag.intValue() == 1) {
				aExprProps.add(ValueExprFactory.eq(PREDICATE_VAR, new IRI(aEntry.getKey())));
			}
		}
		// With no property flagged 1 there is no filter, and every property is returned.
		if (!aExprProps.isEmpty()) {
			aGrpBuilder.filter(getOrValueExpression(aExprProps));
		}
	    mBuilder = aGrpBuilder.closeGroup();
	    return this;
	}
	
	
	public String renderQuery() throws CollectionsException {
	
		String aSPARQLStr = null; 
		
		if(!hasProjection) {
			addAll();
		}
		
		try {
			aSPARQLStr = mRenderer.render(mBuilder.query());
		} catch(Throwable t) {
			throw new CollectionsException(t);
		}
		return aSPARQLStr;
	}
	
	
	
	/**
	 * The constructor is private, so this is the only way to get a builder, and each call starts a
	 * fresh query.
	 */
	public static SPARQLBuilder createInstance() {
		return new SPARQLBuilder();
	}
	
}
