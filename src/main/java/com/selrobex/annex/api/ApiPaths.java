/*
 * String constants for URL path segments and path templates, so routes share one spelling; values
 * in braces name path parameters.
 */
package com.selrobex.annex.api;

public class ApiPaths {

    public static final String GRAPH = "graph";
    public static final String SCHEMA = "schema";
    public static final String SEARCH = "search";
    public static final String SPARQL = "sparql";
    public static final String REASONING = "reasoning";
    public static final String SPEAKER = "speaker";
    public static final String KB = "{kb}";
    public static final String RESOURCE = "resource";
    /**
     * The text after the colon is a regular expression; .* also matches slashes, so the parameter
     * may span several path segments, unlike the plain COLLECTION template.
     */
    public static final String ID_REGEX = "{id:.*}";
    public static final String PROPERTY_REGEX = "{property:.*}";
    public static final String COLLECTION_REGEX = "{collection:.*}";
    public static final String COLLECTION = "{collection}";
    public static final String USING_KEY = "using";
    public static final String SCHEMA_CLASSES = "classes";
    public static final String SCHEMA_PROPERTIES = "properties";
    public static final String SCHEMA_DATATYPE = "datatype";
    public static final String SCHEMA_OBJECT = "object";
    public static final String CLASS = "class";
    public static final String INDIVIDUAL = "individual";
    public static final String PROPERTY = "property";
    public static final String TERM = "{term}";
    public static final String METADATA = "metadata";
    public static final String NAMESPACES = "namespaces";
    public static final String QUERY = "query";
    public static final String STATISTICS = "statistics";

    /**
     * The private constructor stops instantiation, so the class only holds static constants.
     */
    private ApiPaths() {
    }
}
