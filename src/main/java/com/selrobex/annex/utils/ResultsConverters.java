/*
 * Converts SPARQL responses held in HTTP entities into other serializations and writes them to an
 * output stream. Each public constant is a stateless Converter. The tabular ones stream SPARQL XML
 * results straight to a result writer, while the graph ones parse RDF/XML into an in-memory model
 * before writing it. CONVERTERS finds a converter by the string form of an ExportFormat, and
 * CompatibleConversions lists which targets each source format allows; IncompatibleConversion
 * reports a rejected pair.
 */
package com.selrobex.annex.utils;

import com.selrobex.common.rdf.model.StardogValueFactory;
import com.google.common.collect.ImmutableMap;

import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.query.TupleQueryResultHandler;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

/**
 * <p>Transform one type of results to another
 * </p>
 *
 */
public final class ResultsConverters {

    private ResultsConverters() {
        throw new AssertionError();
    }

    /**
     * Implementations read theInput's body, unzipped when gzip-encoded, and write the converted
     * form to theOut; the converters here do not close theOut.
     */
    public interface Converter {
        void convert(HttpEntity theInput, OutputStream theOut) throws Exception;
    }

    private static abstract class AbstractConverter implements Converter {

        /**
         * The input is parsed as SPARQL XML results whatever theFormat is; theFormat only chooses
         * the writer. Each parsed row goes straight to that writer, so the result set is not held
         * in memory, and StardogValueFactory builds the values.
         */
        protected void convertTupleResults(TupleQueryResultFormat theFormat, HttpEntity theInput, OutputStream theOut) throws Exception {
            final TupleQueryResultHandler aWriter = QueryResultIO.createTupleWriter(theFormat, theOut);
            QueryResultIO.parseTuple(Http.getUnzippedStream(theInput), TupleQueryResultFormat.SPARQL, aWriter, StardogValueFactory.instance());
        }

        protected void convertRdf(RDFFormat theFormat, HttpEntity theInput, OutputStream theOut) throws Exception {
            // The whole RDF/XML body becomes one Model before anything is written, so memory grows
            // with the response size; the base URI is the empty string and no contexts are given.
            final Model aModel = Rio.parse(Http.getUnzippedStream(theInput), "", RDFFormat.RDFXML, new Resource[0]);
            Rio.write(aModel, theOut, theFormat);
        }
    }

    /**
     * The first three converters read tuple results and differ only in the output format passed to
     * convertTupleResults.
     */
    public static final Converter TO_SPARQL_JSON = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertTupleResults(TupleQueryResultFormat.JSON, theInput, theOut);
        }

    };

    public static final Converter TO_CSV = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertTupleResults(TupleQueryResultFormat.CSV, theInput, theOut);
        }
    };

    public static final Converter TO_TSV = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertTupleResults(TupleQueryResultFormat.TSV, theInput, theOut);
        }
    };

    /**
     * From here on, each converter reads RDF/XML and writes a single RDF format through
     * convertRdf.
     */
    public static final Converter TO_JSON_LD = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.JSONLD, theInput, theOut);
        }
    };

    public static final Converter TO_TURTLE = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.TURTLE, theInput, theOut);
        }
    };

    public static final Converter TO_NTRIPLES = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.NTRIPLES, theInput, theOut);
        }
    };

    public static final Converter TO_TRIG = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.TRIG, theInput, theOut);
        }
    };

    public static final Converter TO_TRIX = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.TRIX, theInput, theOut);
        }
    };

    public static final Converter TO_NQUADS = new AbstractConverter() {
        @Override
        public void convert(HttpEntity theInput, OutputStream theOut) throws Exception {
            convertRdf(RDFFormat.NQUADS, theInput, theOut);
        }
    };

    /**
     * Keys are each ExportFormat's toString, so a lookup must use that same string. RDF_XML and
     * SPARQL_XML have no entry, so looking them up gives null. ImmutableMap's builder fails on
     * duplicate keys, so two formats sharing a string would break class initialization.
     */
    public static final Map<String, Converter> CONVERTERS = ImmutableMap.<String, Converter>builder()
                                                                        .put(ExportFormat.SPARQL_JSON.toString(), TO_SPARQL_JSON)
                                                                        .put(ExportFormat.SPARQL_CSV.toString(), TO_CSV)
                                                                        .put(ExportFormat.SPARQL_TSV.toString(), TO_TSV)
                                                                        .put(ExportFormat.JSON_LD.toString(), TO_JSON_LD)
                                                                        .put(ExportFormat.TURTLE.toString(), TO_TURTLE)
                                                                        .put(ExportFormat.NTRIPLE.toString(), TO_NTRIPLES)
                                                                        .put(ExportFormat.TRIG.toString(), TO_TRIG)
                                                                        .put(ExportFormat.TRIX.toString(), TO_TRIX)
                                                                        .put(ExportFormat.NQUADS.toString(), TO_NQUADS)
                                                                        .build();

    public static enum CompatibleConversions {

        /**
         * The first argument is the source format, and it is stored in the set as well, so
         * converting a format to itself counts as compatible.
         */
        FROM_RDF_XML(ExportFormat.RDF_XML, ExportFormat.JSON_LD, ExportFormat.TURTLE, ExportFormat.NTRIPLE, ExportFormat.NQUADS, ExportFormat.TRIG, ExportFormat.TRIX),
        FROM_SPARQL_XML(ExportFormat.SPARQL_XML, ExportFormat.SPARQL_JSON, ExportFormat.SPARQL_CSV, ExportFormat.SPARQL_TSV);

        public final EnumSet<ExportFormat> COMPATIBLE_FORMATS;

        private CompatibleConversions(ExportFormat theFirst, ExportFormat ... theRest) {
            // EnumSet.of takes the first element separately, so the set can never be empty.
            COMPATIBLE_FORMATS = EnumSet.of(theFirst, theRest);
        }

        public boolean isCompatible(ExportFormat theFormat) {
            return COMPATIBLE_FORMATS.contains(theFormat);
        }
    }

    /**
     * Checked exception whose message gives both formats by their toString.
     */
    public static class IncompatibleConversion extends Exception {

        public IncompatibleConversion(ExportFormat theFrom, ExportFormat theTo) {
            super(String.format("Cannot convert from %s to %s", theFrom, theTo));
        }
    }
}
