/*
 * Sends GET requests to a SPARQL endpoint with Apache HttpClient and turns the endpoint's reply
 * into a JAX-RS Response. buildSparqlResponse copies the caller's headers onto the request, then
 * either passes the reply through (processNormal) or negotiates an XML result type in executeGet
 * and packages the body as a file download (processForAttachment). The mResultType field is
 * written by executeGet and read afterwards by the compatibility check and by the error branch of
 * buildSparqlResponse, so executeGet must run before either reads it. The repository and schema
 * helpers exist only when an endpoint URL was given.
 */
package com.selrobex.annex.api;

import com.selrobex.annex.repository.SparqlRepositoryHandler;
import com.selrobex.annex.utils.ExportFormat;
import com.selrobex.annex.utils.Http;
import com.selrobex.annex.utils.ResultsConverters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Forwards queries to a SPARQL endpoint and builds responses from its results, either as plain content
 * or as a downloadable attachment in a requested export format.
 * </p>
 *
 */
public final class SparqlEndpointHandler implements AnnexHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SparqlEndpointHandler.class);

    /**
     * Null on an instance from newStandAloneHandler; shutDown then throws AssertionError instead
     * of releasing anything.
     */
    private final SparqlRepositoryHandler mRepositoryHandler;
    
    /**
     * Null on a stand-alone instance, in which case both tree getters throw AssertionError.
     */
    private final SchemaHandler mSchemaHelper;
    
    //We assume the response is going to give us Bindings for SPARQL SELECT queries
    private ExportFormat mResultType = ExportFormat.SPARQL_XML;

    /**
     * A null URL leaves both helpers null rather than failing. buildSparqlResponse never touches
     * either helper, so a stand-alone instance can still forward queries.
     */
    private SparqlEndpointHandler(String theEndpointUrl) {
        if (theEndpointUrl == null) {
            mRepositoryHandler = null;
            mSchemaHelper = null;
        } else {
            mRepositoryHandler = new SparqlRepositoryHandler(theEndpointUrl);
            mSchemaHelper = new SchemaHandler(theEndpointUrl);
        }
    }

    /**
     * AssertionError is an Error, so callers that catch only AnnexError will not catch the
     * uninitialised case.
     */
    public String getClassTreeInfo() throws AnnexError {
        if (mSchemaHelper != null)
            return mSchemaHelper.getClassTreeInfo();
        else
            throw new AssertionError("Handler wasn't initialized properly. No SPARQL Endpoint was given");
        
    }

    public String getPropertyTreeInfo() throws AnnexError {
        if (mSchemaHelper != null)
            return mSchemaHelper.getPropertyTreeInfo();
        else
            throw new AssertionError("Handler wasn't initialized properly. No SPARQL Endpoint was given");
    }

    @Override
    public void shutDown() {
        if (mRepositoryHandler != null)
            mRepositoryHandler.shutDown();
        else
            throw new AssertionError("Handler wasn't initialized properly. No SPARQL Endpoint was given");
    }

    /**
     * A new client is created for each call, and its connection manager is shut down in finally,
     * so no connection outlives the request. theFormat is consulted only when isAttachment is
     * true.
     */
    public Response buildSparqlResponse(String theUrl, HttpHeaders theHeaders, boolean isAttachment, String theFormat) {
        HttpClient aHttpClient = new DefaultHttpClient();
        Response aEndResponse = null;
        try {
            HttpGet aHttpGet = new HttpGet(theUrl);

            if (theHeaders != null)
                setHeaders(aHttpGet, theHeaders.getRequestHeaders());


            //Accepting formats will be delegated to the SPARQL endpoint
            if (isAttachment) {
                aEndResponse = processForAttachment(aHttpClient, aHttpGet, theFormat);
            } else {
                aEndResponse = processNormal(aHttpClient, aHttpGet);
            }

        } catch (Exception e) {
            // An incompatible export format becomes 406 Not Acceptable, listing the formats
            // reachable from the result type that executeGet last recorded. For example, after the
            // RDF/XML fallback the FROM_RDF_XML set is listed. Any other failure is logged and
            // becomes 500 with the exception message as the body.
            if (e instanceof ResultsConverters.IncompatibleConversion) {
                final EnumSet<ExportFormat> aCompatible =
                        (mResultType == ExportFormat.RDF_XML)
                        ? ResultsConverters.CompatibleConversions.FROM_RDF_XML.COMPATIBLE_FORMATS
                        : ResultsConverters.CompatibleConversions.FROM_SPARQL_XML.COMPATIBLE_FORMATS;

                aEndResponse = Response.status(Response.Status.NOT_ACCEPTABLE).
                        entity(String.format("The current results cannot be exported as %s. Try one of %s", theFormat, aCompatible.toString())).build();
                // Returning from inside catch still runs the finally block, so the client is shut
                // down on this path too.
                return aEndResponse;
            }
            LOGGER.error("Something went wrong while retrieving query results", e);
            aEndResponse = Response.serverError().entity(e.getMessage()).build();
        } finally {
            aHttpClient.getConnectionManager().shutdown();
        }

        return aEndResponse;
    }

    /**
     * The reply's status code, locale and body text are copied as they are into the JAX-RS
     * response.
     */
    private Response processNormal(HttpClient theHttpClient, HttpGet theMethod) throws Exception {
        //Use json format support
        if (!theMethod.containsHeader("Accept")) {
            // An Accept header forwarded from the client takes precedence; JSON results are
            // requested only when none was copied over.
            theMethod.setHeader("Accept", "application/sparql-results+json");
        }

        HttpResponse aResponse = theHttpClient.execute(theMethod);
        Response.ResponseBuilder aBuilder = Response.status(aResponse.getStatusLine().getStatusCode());
        aBuilder.language(aResponse.getLocale());

        return aBuilder.entity(Http.getStringContent(aResponse.getEntity())).build();
    }

    /**
     * The request is sent before the format is checked, because compatibility depends on which
     * result type executeGet ended up with. A failed check throws IncompatibleConversion, which
     * buildSparqlResponse turns into a 406.
     */
    private Response processForAttachment(HttpClient theHttpClient, HttpGet theMethod, String theFormat) throws Exception {

        HttpResponse aResponse = executeGet(theHttpClient, theMethod);

        boolean isCompatible = (mResultType == ExportFormat.RDF_XML)
                ? ResultsConverters.CompatibleConversions.FROM_RDF_XML.isCompatible(ExportFormat.fromString(theFormat))
                : ResultsConverters.CompatibleConversions.FROM_SPARQL_XML.isCompatible(ExportFormat.fromString(theFormat));

        if (!isCompatible) {
            throw new ResultsConverters.IncompatibleConversion(mResultType, ExportFormat.fromString(theFormat));
        }

        // The endpoint's status code is kept even for a download, so an endpoint error is still
        // delivered as an attachment.
        Response.ResponseBuilder aBuilder = Response.status(aResponse.getStatusLine().getStatusCode());
        String aExtension = getExtension(theFormat);

        // The filename is results plus the format's extension, for example results.txt when the
        // format string is not recognised.
        aBuilder.header("Content-Disposition", "attachment; filename=\"results" + aExtension + "\"");
        aBuilder.language(aResponse.getLocale());
        String aContent;
        // Formats with a converter registered under the raw format string are converted into a
        // byte buffer and sent as bytes. Any other format sends the endpoint's body text
        // unchanged.
        if (ResultsConverters.CONVERTERS.containsKey(theFormat)) {
            ByteArrayOutputStream aOut = new ByteArrayOutputStream();
            ResultsConverters.CONVERTERS.get(theFormat).convert(aResponse.getEntity(), aOut);
            return aBuilder.entity(aOut.toByteArray()).build();
        } else {
            aContent = Http.getStringContent(aResponse.getEntity());
            return aBuilder.entity(aContent).build();
        }
    }

    /**
     * fromString returning null falls back to .txt; otherwise a dot is prepended to the format's
     * own extension.
     */
    private String getExtension(String theFormat) {
        return ExportFormat.fromString(theFormat) != null
                ? "." + ExportFormat.fromString(theFormat).getFileExtension()
                : ".txt";
    }

    /**
     * Only the first value of each header is copied, and headers whose value list is null or empty
     * are skipped. setHeader overwrites a same-named header already on the request.
     */
    private void setHeaders(HttpGet theHttpGet, MultivaluedMap<String, String> theHeaders) {
        for (Map.Entry<String, List<String>> aHeader : theHeaders.entrySet()) {
            String aName = aHeader.getKey();
            String aVal = (aHeader.getValue() != null && !aHeader.getValue().isEmpty())
                    ? aHeader.getValue().get(0)
                    : null;
            if (aVal != null) {
                theHttpGet.setHeader(aName, aVal);
            }
        }
    }

    /**
     * Replaces any Accept header with SPARQL XML results. If the endpoint answers 406, it retries
     * once asking for RDF/XML. mResultType records which of the two types the returned response
     * was requested as.
     */
    private HttpResponse executeGet(HttpClient theClient, HttpGet theGet) throws IOException {
        //Use XML format support first
        if (theGet.containsHeader("Accept")) {
            theGet.removeHeaders("Accept");
        }
        theGet.setHeader("Accept", "application/sparql-results+xml");
        mResultType = ExportFormat.SPARQL_XML;

        HttpResponse aResponse = theClient.execute(theGet);

        if (aResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_ACCEPTABLE) {
            // The rejected reply's body is consumed so that the same client can be used for the
            // retry.
            EntityUtils.consumeQuietly(aResponse.getEntity());

            theGet.removeHeaders("Accept");
            theGet.setHeader("Accept", "application/rdf+xml");

            aResponse = theClient.execute(theGet);
            mResultType = ExportFormat.RDF_XML;
        }

        return aResponse;
    }
    
    /**
     * Builds a handler with both helpers created from the endpoint URL.
     */
    public static SparqlEndpointHandler of(String theEndpointUrl) {
        return new SparqlEndpointHandler(theEndpointUrl);
    }

    /**
     * Builds a handler with no endpoint, which can only forward queries through
     * buildSparqlResponse.
     */
    public static SparqlEndpointHandler newStandAloneHandler() {
        return new SparqlEndpointHandler(null);
    }

}
