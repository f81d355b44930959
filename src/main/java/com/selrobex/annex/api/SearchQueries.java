/*
 * Holds SPARQL query templates as format strings and a builder that picks one and fills its
 * placeholders. A caller gets a Builder from newBuilder, may set a domain and a type, then calls
 * build. The builder escapes the term as a string literal and the domain as an IRI, then chooses a
 * template from the type, the searchable flag and whether a domain was set. Searchable templates
 * add arms that match the term through the textMatch property function alongside a
 * case-insensitive substring filter on the URI string. Non-searchable templates keep only the
 * substring filter, and generic search exists only in the searchable form.
 */
package com.selrobex.annex.api;

/**
 * Utility class containing the string constants for sparql queries.
 */
final class SearchQueries {

    /**
     * Throwing here means even a reflective call cannot create an instance, so the class stays a
     * holder of statics.
     */
    private SearchQueries() {
	throw new AssertionError("Not instantiable!");
    }

    /**
     * Selects the template family in build; a Builder starts at GENERIC until type() is called.
     */
    enum Type {
	GENERIC, PROPERTY, CLASS, INDIVIDUAL;
    }

    /**
     * Query to perform a generic search. This will search all properties and resources.
     * 
     * Generic Searchable queries will use {@link String#format} with a single string parameter
     * 
     */
    private static final String SEARCHABLE_GENERIC = "SELECT distinct ?s WHERE {" + "   ?s a ?t ." + "   ?s ?p ?o ."
	    + "   ?o <http://jena.hpl.hp.com/ARQ/property#textMatch> '%s' "
	    + "} ORDER BY ASC(?s)";

    /**
     * Query to search for properties restricted to a domain. Placeholders: the domain four times, then the
     * search term, repeated for both parts of the union.
     */
    private static final String SEARCHABLE_PROPERTY_WITH_DOMAIN = "SELECT distinct ?p WHERE {"
	    + "     {"
	    + "         {"
	    + "             ?s ?p ?o ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a rdf:Property ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:ObjectProperty ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:DatatypeProperty ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }" 
	    + "         BIND(str(?p) as ?strURI) ."
	    + "         FILTER(contains(lcase(?strURI), lcase('%s'))) ."
	    + "     }" 
	    + "     UNION"
	    + "     {"
	    + "         {"
	    + "             ?s ?p ?o ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a rdf:Property ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:ObjectProperty ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:DatatypeProperty ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         ?p rdfs:label ?plabel1 ."
	    + "         ?plabel1 <http://jena.hpl.hp.com/ARQ/property#textMatch> '%s*' ."
	    + "     } "
	    + "} ORDER BY ASC(?s)";

    /**
     * Holds the first union arm of the searchable domain query without the label textMatch arm;
     * placeholders are the domain four times, then the term.
     */
    private static final String NON_SEARCHABLE_PROPERTY_WITH_DOMAIN = "SELECT distinct ?p WHERE {" 
	    +"         {"
	    + "             ?s ?p ?o ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a rdf:Property ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:ObjectProperty ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:DatatypeProperty ."
	    + "             ?p rdfs:domain <%s> ."
	    + "         }" 
	    + "         BIND(str(?p) as ?strURI) ."
	    + "         FILTER(contains(lcase(?strURI), lcase('%s'))) . "
	    + "} ORDER BY ASC(?s)";

    // Without Domain
    private static final String SEARCHABLE_PROPERTY_WO_DOMAIN = "SELECT distinct ?p WHERE {"
	    + "     {"
	    + "         {"
	    + "             ?s ?p ?o ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a rdf:Property ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:ObjectProperty ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:DatatypeProperty ."
	    + "         }"
	    + "         BIND(str(?p) as ?strURI) ."
	    + "         FILTER(contains(lcase(?strURI), lcase('%s'))) ."
	    + "     }"
	    + "     UNION"
	    + "     {"
	    + "         {"
	    + "             ?s ?p ?o ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a rdf:Property ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:ObjectProperty ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:DatatypeProperty ."
	    + "         }"
	    + "         ?p rdfs:label ?plabel1 ."
	    + "         ?plabel1 <http://jena.hpl.hp.com/ARQ/property#textMatch> '%s*' ."
	    + "     }"
	    + " } ORDER BY ASC(?s)";


    /**
     * Has a single placeholder, the term, matched as a lowercase substring of each candidate
     * property URI.
     */
    private static final String NON_SEARCHABLE_PROPERTY_WO_DOMAIN = "SELECT distinct ?p WHERE {" 
	    +"         {"
	    + "             ?s ?p ?o ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a rdf:Property ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:ObjectProperty ."
	    + "         }"
	    + "         UNION"
	    + "         {"
	    + "             ?p a owl:DatatypeProperty ."
	    + "         }" 
	    + "         BIND(str(?p) as ?strURI) ."
	    + "         FILTER(contains(lcase(?strURI), lcase('%s'))) . "
	    + "} ORDER BY ASC(?s)";

    /**
     * Query to search for Individuals. Excludes resources used as properties or as classes, and resources typed
     * as owl:ObjectProperty, owl:DatatypeProperty or owl:Class.
     */
    private static final String SEARCHABLE_INDIVIDUAL = "SELECT distinct ?s WHERE {"
	    + "     {"
	    + "         ?s ?p ?o ."
	    + "         ?o <http://jena.hpl.hp.com/ARQ/property#textMatch> '%s*' ."
	    + "         FILTER NOT EXISTS { ?sub ?s ?obj } ."
	    + "         FILTER NOT EXISTS { ?ind a ?s } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } ."
	    + "     }"
	    + "     UNION"
	    + "     {"
	    + "         ?s ?p ?o ."
	    + "         FILTER NOT EXISTS { ?sub ?s ?obj } ."
	    + "         FILTER NOT EXISTS { ?ind a ?s } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } ."
	    + "         BIND(str(?s) as ?strURI) ."
	    + "         FILTER(contains(lcase(?strURI), lcase('%s')))"
	    + "     }"
	    + " } ORDER BY ASC(?s) ";

    /**
     * Holds the URI-substring arm of SEARCHABLE_INDIVIDUAL on its own, with the same exclusions
     * and one placeholder for the term.
     */
    private static final String NON_SEARCHABLE_INDIVIDUAL = "SELECT distinct ?s WHERE {" 
	    + "         ?s ?p ?o ."
	    + "         FILTER NOT EXISTS { ?sub ?s ?obj } ."
	    + "         FILTER NOT EXISTS { ?ind a ?s } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#ObjectProperty> } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#DatatypeProperty> } ."
	    + "         FILTER NOT EXISTS { ?s a <http://www.w3.org/2002/07/owl#Class> } ."
	    + "         BIND(str(?s) as ?strURI) ."
	    + "         FILTER(contains(lcase(?strURI), lcase('%s'))) } "
	    + "ORDER BY ASC(?s) ";

    /**
     * Query to search for the Classes
     * 
     */
    private static final String SEARCHABLE_CLASS = "select distinct ?class where {"
	    + "   {" 
	    + "     ?s a ?class ." 
	    + "     ?class rdfs:label ?classlabel ."
	    + "     ?classlabel <http://jena.hpl.hp.com/ARQ/property#textMatch> '%s'" 
	    + "   }" 
	    + "   UNION" 
	    + "   {" 
	    + "     ?s a ?class ."
	    + "     BIND(str(?class) as ?strURI) ." 
	    + "      FILTER(contains(lcase(?strURI), lcase('%s')))" 
	    + "   }" 
	    + "   UNION" 
	    + "   {" 
	    + "     ?class a owl:Class ."
	    + "     ?class rdfs:label ?classlabel ." 
	    + "     ?classlabel <http://jena.hpl.hp.com/ARQ/property#textMatch> '%s'" 
	    + "   }" 
	    + "   UNION" 
	    + "   {"
	    + "     ?class a owl:Class ." 
	    + "     BIND(str(?class) as ?strURI) ." 
	    + "      FILTER(contains(lcase(?strURI), lcase('%s')))"
	    + "   }" 
	    + " } ORDER BY ASC(?class)";

    /**
     * Holds the two URI-substring arms of SEARCHABLE_CLASS, so it takes the term twice.
     */
    private static final String NON_SEARCHABLE_CLASS = "select distinct ?class where {" 
	    + "   {" 
	    + "     ?s a ?class ."
	    + "     BIND(str(?class) as ?strURI) ." 
	    + "      FILTER(contains(lcase(?strURI), lcase('%s')))" 
	    + "   }" 
	    + "   UNION" 
	    + "   {" 
	    + "     ?class a owl:Class ."
	    + "     BIND(str(?class) as ?strURI) ." 
	    + "      FILTER(contains(lcase(?strURI), lcase('%s')))" 
	    + "   }"	    + " } ORDER BY ASC(?class)";



    /**
     * Creates a builder for a query on the given term; searchable queries also use the text index.
     */
    static Builder newBuilder(final String theTerm, boolean isSearchable){
	// The term and the searchable flag are fixed here; domain and type can still be changed
	// through the returned builder.
	return new Builder(theTerm, isSearchable);
    }

    /**
     * Collects the inputs for one query; domain and type return this so calls can be chained
     * before build.
     */
    static class Builder {
	private final String mTerm;
	/**
	 * Left null, build chooses the templates without a domain; only the PROPERTY branch reads it.
	 */
	private String mDomain = null;
	/**
	 * With this default, calling build without type() on a non-searchable builder ends in an
	 * AssertionError.
	 */
	private Type mType = Type.GENERIC;
	private final boolean mIsSearchable;

	Builder(final String theTerm, boolean isSearchable){
	    mTerm = theTerm;
	    mIsSearchable = isSearchable;
	}

	/**
	 * A later call overwrites an earlier one, and the CLASS, INDIVIDUAL and GENERIC branches
	 * ignore the value.
	 */
	Builder domain(final String theDomain){
	    mDomain = theDomain;
	    return this;
	}

	Builder type(final Type theType){
	    mType = theType;
	    return this;
	}

	/**
	 * Escapes the inputs first, then formats one template; the number of arguments in each branch
	 * must equal the %s count of its template, or String.format throws
	 * MissingFormatArgumentException. Percent sequences produced by escapeIri sit inside
	 * arguments, so String.format does not read them as format specifiers.
	 */
	public String build(){
	    // escapeLiteral hands back null for a null term instead of failing.
	    final String aTerm = escapeLiteral(mTerm);
	    // The guard is needed because escapeIri dereferences its argument and would throw on null.
	    final String aDomain = mDomain == null ? null : escapeIri(mDomain);
	    switch(mType){
	    case GENERIC:
		if(mIsSearchable){
		    return String.format(SEARCHABLE_GENERIC, aTerm);
		}
		else {
		    // No non-searchable generic template exists, so this combination is rejected outright.
		    throw new AssertionError("Non-searchable generic search is not supported!");
		}
	    case PROPERTY:
		if(mIsSearchable){
		    if(aDomain != null){
			// Ten arguments for ten placeholders: four domains and the term fill the substring
			// arm, then four domains and the term again fill the label textMatch arm.
			return String.format(SEARCHABLE_PROPERTY_WITH_DOMAIN, aDomain, aDomain, aDomain, aDomain, aTerm, aDomain, aDomain, aDomain, aDomain, aTerm);
		    }
		    else {
			// The first term fills the URI substring filter and the second fills the textMatch
			// pattern, which gets a trailing * as '%s*'.
			return String.format(SEARCHABLE_PROPERTY_WO_DOMAIN, aTerm, aTerm);
		    }
		}
		else {
		    if(aDomain != null){
			return String.format(NON_SEARCHABLE_PROPERTY_WITH_DOMAIN, aDomain, aDomain, aDomain, aDomain, aTerm);
		    }
		    else {
			return String.format(NON_SEARCHABLE_PROPERTY_WO_DOMAIN, aTerm);
		    }
		}
	    case INDIVIDUAL:
		if(mIsSearchable){
		    // Order is reversed from the property case: the first term feeds textMatch with a *
		    // suffix, the second the URI substring filter.
		    return String.format(SEARCHABLE_INDIVIDUAL, aTerm, aTerm);
		}
		else { 
		    return String.format(NON_SEARCHABLE_INDIVIDUAL, aTerm);
		}
	    case CLASS: 
		if(mIsSearchable){
		    // The four terms alternate label textMatch, URI substring, label textMatch, URI
		    // substring, matching the four union arms in order.
		    return String.format(SEARCHABLE_CLASS, aTerm, aTerm, aTerm, aTerm);
		}
		else {
		    return String.format(NON_SEARCHABLE_CLASS, aTerm, aTerm);
		}
	    default:
		// Reached only by a Type constant without a case above; a null type fails earlier at the
		// switch with a NullPointerException.
		throw new AssertionError("No type provided!");
	    }
	}

	/**
	 * Backslash-escapes each character that would end or break a quoted SPARQL literal, one
	 * character at a time, so a backslash is never escaped twice. For example O'Brien becomes
	 * O\'Brien, and the three characters a, backslash, b become a\\b.
	 */
	private static String escapeLiteral(final String theValue){
	    if(theValue == null){
		return null;
	    }
	    // The capacity is only a starting size; the buffer grows when escapes add characters.
	    final StringBuilder aBuilder = new StringBuilder(theValue.length());
	    for(char c : theValue.toCharArray()){
		switch(c){
		case '\\': aBuilder.append("\\\\"); break;
		case '\'': aBuilder.append("\\'"); break;
		case '"': aBuilder.append("\\\""); break;
		case '\n': aBuilder.append("\\n"); break;
		case '\r': aBuilder.append("\\r"); break;
		case '\t': aBuilder.append("\\t"); break;
		case '\b': aBuilder.append("\\b"); break;
		case '\f': aBuilder.append("\\f"); break;
		default: aBuilder.append(c);
		}
	    }
	    return aBuilder.toString();
	}

	/**
	 * Percent-encodes control characters, space and the characters that cannot appear between <
	 * and > in a SPARQL IRI, so the domain cannot close the angle brackets it is placed in. A
	 * space becomes %20 and < becomes %3C; a % already in the input passes through unchanged.
	 */
	private static String escapeIri(final String theIri){
	    final StringBuilder aBuilder = new StringBuilder(theIri.length());
	    for(char c : theIri.toCharArray()){
		if(c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0){
		    // %% writes a literal percent sign and %02X writes the code as two uppercase hex
		    // digits, so a double quote (0x22) becomes %22.
		    aBuilder.append(String.format("%%%02X", (int) c));
		}
		else {
		    aBuilder.append(c);
		}
	    }
	    return aBuilder.toString();
	}
    }
}
