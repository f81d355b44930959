/*
 * Serves schema information over JAX-RS under schema: the class hierarchy, the property hierarchy
 * and the superclasses of one resource. Each is returned as JSON with 200, or as an error response
 * built by toResponseError. After the container injects mConfig, initParams builds the
 * SchemaHandler from servlet init parameters, and shutDown releases it when the resource is
 * destroyed.
 */
package com.selrobex.annex.jaxrs;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.SchemaHandler;
import com.selrobex.collections.stardog.StardogCredentials;
import com.selrobex.collections.stardog.StardogServerAddress;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletConfig;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("schema")
public class SchemaInspectService extends AbstractAnnexJaxRsService<SchemaHandler> implements AnnexService {

    /**
     * Must be injected before initParams runs, since every init parameter is read from it.
     */
    protected
    @Context
    ServletConfig mConfig;


    @PostConstruct
    public void initParams() {
        final String dbProto = mConfig.getInitParameter("annex.db.protocol");
        final String dbHost = mConfig.getInitParameter("annex.db.host");
        final String dbUser     = mConfig.getInitParameter("annex.db.user");
        final String dbPwd      = mConfig.getInitParameter("annex.db.password");
        final String dbRepo     = mConfig.getInitParameter("annex.db.repository");
        // The reasoning setting is read only by this service; the graph service does not pass one
        // to its handler.
        final String dbReasoning = mConfig.getInitParameter("annex.db.reasoning");

        // Protocol and host form the server address, and user and password form the credentials.
        // SchemaHandler receives both together with the repository name.
        StardogServerAddress aServAddr = new StardogServerAddress(dbProto, dbHost);
        StardogCredentials aCredentials = new StardogCredentials(dbUser, dbPwd);

        mServiceHelper = new SchemaHandler(aServAddr, aCredentials, dbRepo, dbReasoning);
    }

    @GET
    @Path("classes")
    @Produces(MediaType.APPLICATION_JSON)
    //Returns a JSON representation of the class hierarchy
    public Response getClassTree() {

        try {
            String aJson = mServiceHelper.getClassTreeInfo();
            return Response.ok().entity(aJson).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @GET
    @Path("properties")
    @Produces(MediaType.APPLICATION_JSON)
    //Returns a JSON representation of the property hierarchy
    public Response getPropertyTree() {

        try {
            String aJson = mServiceHelper.getPropertyTreeInfo();
            return Response.ok().entity(aJson).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }


    /**
     * The id pattern accepts slashes, so an identifier containing them reaches getSuperClasses
     * whole.
     */
    @GET
    @Path("superclasses/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    //Returns a JSON representation of the superclasses of the given resource
    public Response getProperty(@PathParam("id") String theId) {

        try {
            String aJson = mServiceHelper.getSuperClasses(theId);
            return Response.ok().entity(aJson).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }

    }
    
    /**
     * Requires initParams to have set mServiceHelper before the container destroys the resource.
     */
    @Override
    @PreDestroy
    public void shutDown() {
        mServiceHelper.shutDown();
    }


}
