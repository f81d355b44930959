/*
 * Exposes HTTP GET routes under /sparql that hand each request to a SparqlEndpointHandler made for
 * that call and return what it produces. The query route leaves the whole response to a
 * stand-alone handler. The two statistics routes fetch class or property tree JSON for the
 * endpoint URL given in the url parameter, and turn an AnnexError into an error response through
 * the inherited toResponseError.
 */
package com.selrobex.annex.jaxrs;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.SparqlEndpointHandler;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/sparql")
public class SparqlEndpointService extends AbstractAnnexJaxRsService<SparqlEndpointHandler> implements AnnexService {

    @Path("query")
    @GET
    public Response query(@QueryParam("url") String theUrl, @Context HttpHeaders theHeaders,
                          @QueryParam("attachment") boolean theAttachment, @QueryParam("format") String theFormat) {
        return SparqlEndpointHandler.newStandAloneHandler().buildSparqlResponse(theUrl, theHeaders, theAttachment, theFormat);
    }

    @Override
    public void shutDown() {
        // Handlers are created per request and not kept by the service, so there is nothing to shut down here.
    }

    @Path("statistics/classes")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response classStatistics(@QueryParam("url") String theEndpointUrl){

        // A new handler is built for the given URL on each call, and the finally block shuts it
        // down whether the JSON was returned or an AnnexError was mapped to an error response.
        SparqlEndpointHandler aServiceHandler = SparqlEndpointHandler.of(theEndpointUrl);

        try {
            String aJson = aServiceHandler.getClassTreeInfo();
            return Response.ok().entity(aJson).build();
        } catch (AnnexError e) {
            return toResponseError(e);
        } finally {
            aServiceHandler.shutDown();
        }
    }

    @Path("statistics/properties")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response propertyStatistics(@QueryParam("url") String theEndpointUrl){

        SparqlEndpointHandler aServiceHandler = SparqlEndpointHandler.of(theEndpointUrl);

        try {
            String aJson = aServiceHandler.getPropertyTreeInfo();
            return Response.ok().entity(aJson).build();
        } catch (AnnexError e) {
            return toResponseError(e);
        } finally {
            aServiceHandler.shutDown();
        }
    }
}
