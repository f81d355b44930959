/*
 * Exposes a GraphHandler over JAX-RS under /graph, mapping GET, POST, PUT, PATCH and DELETE on
 * generic resources, collections, property-based collections and namespaces onto handler calls.
 * Each endpoint passes its path, query, header and body inputs to the handler. It returns the
 * handler's JSON string with 200 (getGenericResource may instead return 204) and converts any
 * AnnexError through the inherited toResponseError. The handler lives in the inherited
 * mServiceHelper field: the container injects mConfig and then calls initParams to build it, while
 * the of factory supplies one directly. shutDown releases it when the container destroys the
 * resource.
 */
package com.selrobex.annex.jaxrs;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.GraphHandler;

import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletConfig;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;

@Path("/graph")
public class GraphService extends AbstractAnnexJaxRsService<GraphHandler> implements AnnexService {

    /**
     * Injected by the container before initParams runs. The package-private constructor sets it
     * directly, so initParams can also be driven without a container.
     */
    protected
    @Context
    ServletConfig mConfig;

    /**
     * The public no-argument constructor lets the JAX-RS runtime instantiate the resource; the
     * handler is created later by initParams.
     */
    public GraphService() {}

    /**
     * Leaves mConfig null, so initParams must not be called on an instance built this way.
     */
    private GraphService(final GraphHandler theHandler) {
        mServiceHelper = theHandler;
    }

    @PostConstruct
    public void initParams() {
        // Missing init parameters come back from the servlet config as null and are passed to
        // GraphHandler unchanged.
        final String dbProto = mConfig.getInitParameter("annex.db.protocol");
        final String dbHost = mConfig.getInitParameter("annex.db.host");
        final String dbUser     = mConfig.getInitParameter("annex.db.user");
        final String dbPwd      = mConfig.getInitParameter("annex.db.password");
        final String dbRepo     = mConfig.getInitParameter("annex.db.repository");

        mServiceHelper = new GraphHandler(dbProto, dbHost, dbUser, dbPwd, dbRepo);

    }
    
    GraphService(ServletConfig theResConfig) {
        mConfig = theResConfig;
    }

    public static GraphService of(GraphHandler theHandler) {
        return new GraphService(theHandler);
    }

    public static GraphService newGraphService(ServletConfig theResConfig) {
        return new GraphService(theResConfig);
    }


    @GET
    @Path("resource/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Method to return properties associated with a given URI.
     * Outputs the contents in JSON format.
     */
    public Response getGenericResource(@PathParam("id") String theId, @QueryParam("fields") List<String> theFields) {

        try {
            String aJsonResponse = mServiceHelper.getGenericResource(theId, theFields);
            // An empty JSON string maps to 204 No Content instead of 200 with an empty body.
            if (aJsonResponse.length() > 0)
                return Response.ok().entity(aJsonResponse).build();
            else
                return Response.noContent().build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }


    @POST
    @Path("resource")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createGenericResource(@HeaderParam(HttpHeaders.CONTENT_TYPE) String theInputFormat, InputStream theBody) {

        try {
            // Passing null as the collection separates this generic route from createResource,
            // which calls the same handler method with a collection name.
            String aJsonResponse = mServiceHelper.createResource(null, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }

    }

    @PUT
    @Path("resource/{id:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateGenericResource(@PathParam("id") String theId, @HeaderParam(HttpHeaders.CONTENT_TYPE) String theInputFormat, InputStream theBody) {

        try {
            // As with the generic create, a null collection is what distinguishes this from
            // updateResource.
            String aJsonResponse = mServiceHelper.updateResource(null, theId, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }

    }

    @DELETE
    @Path("resource/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteGenericResource(@PathParam("id") String theId) {

        try {
            String aJsonResponse = mServiceHelper.deleteGenericResource(theId);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }


    /**
     * Paths with more literal characters win under JAX-RS matching, so resource/, using/ and
     * namespaces reach their own methods. A path with two or more segments goes to getResource,
     * whose template has a literal slash, so this method handles the remaining single-segment
     * paths.
     */
    @GET
    @Path("{collection:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCollection(@PathParam("collection") String theCollection, @QueryParam("limit") Integer theLimit, @QueryParam("offset") Integer theOffset, @QueryParam("order") List<String> theOrder, @QueryParam("fields") List<String> theFields, @QueryParam("filter") List<String> theFilter) {

        // An absent limit or offset becomes -1, so the handler always receives a primitive. For
        // example, ?limit=10 with no offset gives limit 10 and offset -1.
        int aLimit = (theLimit != null) ? theLimit : -1;
        int aOffset = (theOffset != null) ? theOffset : -1;

        try {
            String aJsonResponse = mServiceHelper.getCollection(theCollection, aLimit, aOffset, theOrder, theFields, theFilter);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @GET
    @Path("using/{property:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCollectionUsingProperty(@PathParam("property") String theProperty, @QueryParam("limit") Integer theLimit, @QueryParam("offset") Integer theOffset, @QueryParam("order") List<String> theOrder, @QueryParam("fields") List<String> theFields, @QueryParam("filter") List<String> theFilter) {

        // Uses the same -1 defaulting as getCollection.
        int aLimit = (theLimit != null) ? theLimit : -1;
        int aOffset = (theOffset != null) ? theOffset : -1;

        try {
            String aJsonResponse = mServiceHelper.getCollectionUsing(theProperty, aLimit, aOffset, theOrder, theFields, theFilter);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * The collection template matches a single segment and id takes the rest. For example,
     * /graph/people/a/b gives collection people and id a/b.
     */
    @GET
    @Path("{collection}/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResource(@PathParam("collection") String theCollection, @PathParam("id") String theId, @QueryParam("fields") List<String> theFields) throws JSONException {

        try {
            // The handler takes the id first and the collection last, unlike the order of this
            // method's parameters.
            String aJsonResponse = mServiceHelper.getResource(theId, theFields, theCollection);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }


    }

    /**
     * The collection may contain slashes here. A POST to /graph/resource still reaches
     * createGenericResource, because the literal path wins.
     */
    @POST
    @Path("{collection:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createResource(@PathParam("collection") String theCollection, @HeaderParam(HttpHeaders.CONTENT_TYPE) String theInputFormat, InputStream theBody) {

        try {
            String aJsonResponse = mServiceHelper.createResource(theCollection, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }

    }

    /**
     * A PUT to resource/ followed by an id goes to updateGenericResource, because its longer
     * literal prefix wins over this template.
     */
    @PUT
    @Path("{collection}/{id:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateResource(@PathParam("collection") String theCollection, @PathParam("id") String theId, @HeaderParam(HttpHeaders.CONTENT_TYPE) String theInputFormat, InputStream theBody) {

        try {
            String aJsonResponse = mServiceHelper.updateResource(theCollection, theId, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }

    }

    /**
     * No Produces annotation is declared here, unlike the other write endpoints.
     */
    @GraphService.PATCH
    @Path("{collection}/{id:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response patchResource(@PathParam("collection") String theCollection, @PathParam("id") String theId, @HeaderParam(HttpHeaders.CONTENT_TYPE) String theInputFormat, InputStream theBody) {

        try {
            String aJsonResponse = mServiceHelper.patchResource(theCollection, theId, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * Same path shape as getResource, with the first segment as collection and the rest as id.
     */
    @DELETE
    @Path("{collection}/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteResource(@PathParam("collection") String theCollection, @PathParam("id") String theId) throws JSONException {

        try {
            String aJsonResponse = mServiceHelper.deleteResource(theCollection, theId);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * Although the collection template also matches namespaces, this literal path wins under
     * JAX-RS ordering.
     */
    @GET
    @Path("namespaces")
    @Produces(MediaType.APPLICATION_JSON)
    public Response namespaces() {
        try {
            String aJsonResponse = mServiceHelper.getNamespaces();
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * Through HttpMethod, JAX-RS binds methods carrying this annotation to HTTP PATCH requests.
     * Runtime retention is needed so the runtime can see it.
     */
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @HttpMethod("PATCH")
    public @interface PATCH {
    }

    /**
     * Dereferences mServiceHelper, so it relies on initParams or of having set the handler.
     */
    @Override
    @PreDestroy
    public void shutDown() {
        mServiceHelper.shutDown();
    }

}
