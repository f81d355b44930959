/*
 * Gives each RDF or SPARQL result export format a short name, which is also its string form, and a
 * file extension. Names are turned back into constants through a lookup map built once when the
 * class loads. Names are unique, but extensions can be shared.
 */
package com.selrobex.annex.utils;

import com.google.common.collect.ImmutableMap;

import java.util.EnumSet;
import java.util.Map;

public enum ExportFormat {
    TURTLE(Consts.TURTLE, Consts.TURTLE),
    NTRIPLE(Consts.NTRIPLES, Consts.NTRIPLES),
    TRIG(Consts.TRIG, Consts.TRIG),
    TRIX(Consts.TRIX, Consts.TRIX),
    NQUADS(Consts.NQUADS, Consts.NQUADS),
    /**
     * Extensions are not unique: RDF_XML and SPARQL_XML both give "xml", and JSON_LD and
     * SPARQL_JSON both give "json".
     */
    RDF_XML(Consts.RDF_XML, Consts.XML),
    JSON_LD(Consts.JSON_LD, Consts.JSON),
    SPARQL_CSV(Consts.SPARQL_CSV, Consts.CSV),
    SPARQL_TSV(Consts.SPARQL_TSV, Consts.TSV),
    SPARQL_XML(Consts.SPARQL_XML, Consts.XML),
    SPARQL_JSON(Consts.SPARQL_JSON, Consts.JSON);

    /**
     * Static fields initialize in textual order, so this must stay above the static block that
     * iterates it.
     */
    public static EnumSet<ExportFormat> FORMATS= EnumSet.allOf(ExportFormat.class);
    private final String mName;
    private final String mFileExtension;
    private static final Map<String, ExportFormat> STRING_TO_ENUM;

    static {
        ImmutableMap.Builder<String, ExportFormat> aBuilder = ImmutableMap.builder();
        for(ExportFormat aFormat : FORMATS) {
            // Keys are the short names, e.g. "sparql-csv" maps to SPARQL_CSV; the builder's build
            // fails on a duplicate key, so names must stay distinct.
            aBuilder.put(aFormat.toString(), aFormat);
        }
        STRING_TO_ENUM = aBuilder.build();
    }

    private class Consts{
        static final String JSON = "json";
        static final String XML = "xml";
        static final String TURTLE = "ttl";
        static final String NTRIPLES = "nt";
        static final String TRIG = "trig";
        static final String TRIX = "trix";
        static final String NQUADS = "nq";
        static final String RDF_XML = "rdf-xml";
        static final String JSON_LD = "json-ld";
        static final String SPARQL_CSV = "sparql-csv";
        static final String SPARQL_TSV = "sparql-tsv";
        static final String SPARQL_XML = "sparql-xml";
        static final String SPARQL_JSON = "sparql-json";
        static final String CSV = "csv";
        static final String TSV = "tsv";
    }

    /**
     * The first argument is the lookup name and the second the file extension.
     */
    ExportFormat(final String theName, final String theFileExt) {
        this.mName = theName;
        this.mFileExtension = theFileExt;
    }

    @Override
    public String toString() {
        return mName;
    }

    public String getFileExtension() {
        return mFileExtension;
    }

    /**
     * Matching is exact and case-sensitive: "ttl" returns TURTLE, while "TTL" or the constant name
     * "TURTLE" throws IllegalArgumentException.
     */
    public static ExportFormat fromString(final String theName) {
        if (STRING_TO_ENUM.containsKey(theName))
            return STRING_TO_ENUM.get(theName);
        else
            throw new IllegalArgumentException(String.format("RdfFormat %s doesn't exist in ExportFormat values.", theName));
    }


}
