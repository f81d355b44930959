/*
 * Maps REST routes under /speaker onto one SpeakerHandler held in the inherited mServiceHelper
 * field, and returns the handler's JSON strings as 200 responses. In a container, initParams
 * builds the helper from servlet init parameters after JAX-RS injects mConfig. The package-private
 * constructors build it from a repository or from a database name with a context map, or store a
 * given config. Each route catches AnnexError and turns it into a response through
 * toResponseError, so handler failures do not escape as exceptions. Resource routes work by id,
 * collection routes add paging, ordering, field and filter lists, and the helper is shut down when
 * the container destroys the service.
 */
package com.selrobex.annex.jaxrs;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.speaker.SpeakerHandler;
import com.selrobex.collections.exceptions.CollectionsException;

import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletConfig;
import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.openrdf.repository.Repository;

/**
 * <p>
 * Rest Service for the common operations needed by client applications.</p>
 */
@Path("/speaker")
public class SpeakerService extends AbstractAnnexJaxRsService<SpeakerHandler> implements AnnexService {

    /**
     * The annotation-usable declaration of the HTTP PATCH method.
     */
    @Target(value = {ElementType.METHOD})
    @Retention(value = RetentionPolicy.RUNTIME)
    @HttpMethod(value = "PATCH")
    public @interface PATCH {
    }

    @Context
    protected ServletConfig mConfig;

    public SpeakerService() {

        super();
    }

    /**
     * Initializes the service fields using the <code>mConfig</code> {@link javax.servlet.ServletConfig} field.
     */
    @PostConstruct
    public void initParams() {

        // Each value comes from a servlet init parameter; a parameter that is not set is read as
        // null and handed to SpeakerHandler as it is.
        String dbProto = mConfig.getInitParameter("annex.db.protocol");
        String dbHost = mConfig.getInitParameter("annex.db.host");
        String dbUser = mConfig.getInitParameter("annex.db.user");
        String dbPwd = mConfig.getInitParameter("annex.db.password");
        String dbRepo = mConfig.getInitParameter("annex.db.repository");

        mServiceHelper = new SpeakerHandler(dbProto, dbHost, dbUser, dbPwd, dbRepo);
    }

    /**
     * Builds the helper at once from a database name and a context map, so this instance works
     * without a call to initParams.
     */
    SpeakerService(String theDb, Map<String, String> theContext) {
        mServiceHelper = new SpeakerHandler(theDb, theContext);
    }

    /**
     * Only stores the config; mServiceHelper stays unset until initParams is called, so every
     * route needs that call to come first.
     */
    SpeakerService(ServletConfig theResConfig) {
        super();
        mConfig = theResConfig;
    }

    /**
     * Wraps an existing repository; a CollectionsException from the SpeakerHandler constructor
     * passes on to the caller.
     */
    SpeakerService(Repository theRepo) throws CollectionsException {
        mServiceHelper = new SpeakerHandler(theRepo);
    }

    /**
     * Note that the access to the resource resolution is not limited to the GET /speaker/resource/{id} methods. Another
     * access point is the regular GET operations (with the same URI pattern) on the collections.
     */
    @GET
    @Path("resource/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGenericResource(@PathParam("id") String theId, @CookieParam("uid") String theUserId, @QueryParam("fields")List<String> theFields){

        // A null result from the handler becomes a 404 with no body, and any other string is
        // returned with 200.
        try {
            String aJsonResponse = mServiceHelper.getGenericResource(theId, theFields, theUserId);

            if (aJsonResponse != null) {
                return Response.ok().entity(aJsonResponse).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @POST
    @Path("resource")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createGenericResource(@CookieParam("uid") String theUserId,
            @HeaderParam("Content-Type") String theInputFormat, InputStream theBody){

     try {
            // The collection argument is null here, while createResource passes its path segment;
            // the Content-Type header value is forwarded as the input format of the body.
            String aJsonResponse = mServiceHelper.createResource(null, theInputFormat, theBody, theUserId);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @DELETE
    @Path("resource/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteGenericResource(@PathParam("id") String theId, @CookieParam("uid") String theUserId){

        try {
            // The {id:.*} template lets the id span the rest of the path, slashes included, so
            // /speaker/resource/a/b deletes the id a/b.
            String aJsonResponse = mServiceHelper.deleteGenericResource(theId, theUserId);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    // Collection level service
    @GET
    @Path("{collection:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCollection(@PathParam("collection") String theCollection,
            @CookieParam("uid") String theUserId, @QueryParam("limit") Integer theLimit,
            @QueryParam("offset") Integer theOffset, @QueryParam("order") List<String> theOrder,
            @QueryParam("fields") List<String> theFields, @QueryParam("filter") List<String> theFilter) {

        // An absent limit or offset reaches the handler as -1, so a request with ?limit=20 alone
        // gets limit 20 and offset -1.
        int aLimit = theLimit != null ? theLimit : -1;
        int aOffset = theOffset != null ? theOffset : -1;

        try {
            // The {collection:.*} template matches any path, so JAX-RS sends a request here only
            // when no template with more literal characters fits; GET /speaker/namespaces goes to
            // namespaces and GET /speaker/resource/x goes to getGenericResource.
            String aJsonResponse = mServiceHelper.getCollection(theCollection, theUserId, aLimit,
                    aOffset, theOrder, theFields, theFilter);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @GET
    @Path("using/{property:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCollectionUsingProperty(
            @PathParam("property") String theProperty, @CookieParam("uid") String theUserId,
            @QueryParam("limit") Integer theLimit, @QueryParam("offset") Integer theOffset,
            @QueryParam("order") List<String> theOrder, @QueryParam("fields") List<String> theFields,
            @QueryParam("filter") List<String> theFilter) {

        // Uses the same -1 defaults as getCollection, and passes the whole property path segment,
        // slashes included, to getCollectionUsing.
        int aLimit = theLimit != null ? theLimit : -1;
        int aOffset = theOffset != null ? theOffset : -1;

        try {
            String aJsonResponse = mServiceHelper.getCollectionUsing(theProperty, theUserId, aLimit,
                    aOffset, theOrder, theFields, theFilter);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @GET
    @Path("{collection}/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getResource(@PathParam("collection") String theCollection, @PathParam("id") String theId,
            @CookieParam("uid") String theUserId, @QueryParam("fields")List<String> theFields) throws JSONException {

        try {
            // As in getGenericResource, a null result becomes a 404 with no body.
            String aJsonResponse = mServiceHelper.getResource(theId, theFields, theUserId);

            if (aJsonResponse != null) {
                return Response.ok().entity(aJsonResponse).build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @POST
    @Path("{collection:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createResource(@PathParam("collection") String theCollection,
            @CookieParam("uid") String theUserId, @HeaderParam("Content-Type") String theInputFormat, InputStream theBody){

        try {
            // The collection path segment, the Content-Type value and the body stream are all
            // handed to the handler, which builds the JSON reply.
            String aJsonResponse = mServiceHelper.createResource(theCollection, theInputFormat, theBody, theUserId);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @PUT
    @Path("{collection}/{id:.*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateResource(@PathParam("collection") String theCollection,
            @PathParam("id") String theId, @CookieParam("uid") String theUserId, @HeaderParam("Content-Type") String theInputFormat, InputStream theBody){

        try {
            // The handler takes the id, user, format and body in that order, which differs from
            // createResource, where the format comes before the body and the user comes last.
            String aJsonResponse = mServiceHelper.updateResource(theId, theUserId, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @DELETE
    @Path("{collection}/{id:.*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteResource(@PathParam("collection") String theCollection,
            @PathParam("id") String theId, @CookieParam("uid") String theUserId) throws JSONException {

        try {
            // Calls the same handler method as deleteGenericResource, so both delete routes give
            // the same result for a given id.
            String aJsonResponse = mServiceHelper.deleteGenericResource(theId, theUserId);
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @GET
    @Path("namespaces")
    @Produces(MediaType.APPLICATION_JSON)
    public Response namespaces(){

        try {
            // The handler's namespace JSON is returned unchanged with 200.
            String aJsonResponse = mServiceHelper.getNamespaces();
            return Response.ok().entity(aJsonResponse).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @POST
    @Path("void/load")
    public Response loadVoID(@FormParam("url") String theVoidUrl){
        try {
            // The url comes from a form field in the POST body, not from the query string.
            boolean succeed = mServiceHelper.loadTriples(theVoidUrl);

            if (succeed) {
                return Response.ok().build();

            } else {
                // A false result is raised as an AnnexError of type SERVER_ERROR, which the catch
                // below maps like any handler error, so both kinds of failure produce the same
                // kind of response.
                throw new AnnexError("Couldn't load the VoID description!", AnnexError.ErrorType.SERVER_ERROR);
            }
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * Shuts down the {@link #mServiceHelper} field.
     */
    @Override
    @PreDestroy
    public void shutDown() {
        // Runs when the container destroys the service because of @PreDestroy, and also when a
        // caller ends the service through the AnnexService method directly.
        mServiceHelper.shutDown();
    }
}
