/*
 * Exposes a GET endpoint under /skos that returns a SKOS concept tree as JSON. The container
 * injects the servlet config first; the @PostConstruct hook then reads the database init
 * parameters and builds the SkosHandler kept in mServiceHelper. conceptTree hands the requested
 * root to that handler and returns its JSON as the response body.
 */
package com.selrobex.annex.jaxrs;

import com.selrobex.annex.api.SkosHandler;
import com.selrobex.collections.stardog.StardogCredentials;
import com.selrobex.collections.stardog.StardogServerAddress;
import com.google.gson.JsonObject;

import javax.annotation.PostConstruct;
import javax.servlet.ServletConfig;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

@Path("/skos")
public class SkosService extends AbstractAnnexJaxRsService<SkosHandler> implements AnnexService {

    /**
     * Injected by the container before initParams runs, which reads every database setting from
     * it.
     */
    @Context
    ServletConfig mConfig;


    /**
     * ServletConfig returns null for an init parameter that is not configured, and such nulls are
     * passed straight into the address, credentials and handler.
     */
    @PostConstruct
    public void initParams() {
        String aProto = mConfig.getInitParameter("annex.db.protocol");
        String aHost = mConfig.getInitParameter("annex.db.host");
        String aUser = mConfig.getInitParameter("annex.db.user");
        String aPwd = mConfig.getInitParameter("annex.db.password");
        String aRepo = mConfig.getInitParameter("annex.db.repository");
        String aReasoning = mConfig.getInitParameter("annex.db.reasoning");

        StardogServerAddress aServAddr = new StardogServerAddress(aProto, aHost);
        StardogCredentials aCredentials = new StardogCredentials(aUser, aPwd);

        mServiceHelper = new SkosHandler(aServAddr, aCredentials, aRepo, aReasoning);
    }


    /**
     * The root template uses ".*", so a root URI that contains slashes is captured whole instead
     * of being split into extra path segments.
     */
    @GET
    @Path("tree/{root:.*}")
    @Produces("application/json")
    public Response conceptTree(@PathParam("root") String theRootUri) {
        // mServiceHelper is only ever set in initParams.
        JsonObject aConceptTree = mServiceHelper.buildConceptTree(theRootUri);

        // The tree is sent as the JsonObject's compact string form with a 200 status.
        return Response
                .ok()
                .entity(aConceptTree.toString())
                .build();
    }

    /**
     * Nothing is released here, so the handler built in initParams is not shut down.
     */
    @Override
    public void shutDown() {
    }
}
