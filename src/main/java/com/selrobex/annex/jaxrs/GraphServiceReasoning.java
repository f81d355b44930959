/*
 * Exposes REST endpoints under /graph/reasoning that forward each request to a GraphHandler, built
 * from servlet init parameters after the container injects the ServletConfig. Each endpoint passes
 * its path, query, header and body values to one handler method. It returns the JSON string from
 * that method with status 200, or passes a thrown AnnexError to the inherited toResponseError.
 * Several path templates overlap, so JAX-RS picks the one with the most literal characters:
 * resource/, using/ and namespaces win over the bare collection templates. The handler is shut
 * down when the container destroys this resource.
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
import javax.ws.rs.core.Response;

import org.json.JSONException;

/**
 * <p>JAX-RS-compliant Web services to access the RDF model/graph of the data with reasoning</p>
 * <p>See {@link GraphHandler} for more info</p>
 */
@Path("/graph/reasoning")
public class GraphServiceReasoning extends AbstractAnnexJaxRsService<GraphHandler> implements AnnexService {

    @Context
    protected ServletConfig mConfig;

    /**
     * Initialize the service params
     */
    @PostConstruct
    public void initParams() {

        // A missing init parameter comes back as null and is passed to GraphHandler unchanged. No
        // defaults are applied here, unlike MetadataService, and no port parameter is read.
        final String dbProto = mConfig.getInitParameter("annex.db.protocol");

        final String dbHost = mConfig.getInitParameter("annex.db.host");
        final String dbUser = mConfig.getInitParameter("annex.db.user");
        final String dbPwd = mConfig.getInitParameter("annex.db.password");
        final String dbRepo = mConfig.getInitParameter("annex.db.repository");
        final String dbReasoning = mConfig.getInitParameter("annex.db.reasoning");

        // Every endpoint and shutDown read this field, so it must be set before any request is
        // served; @PostConstruct guarantees that order.
        mServiceHelper = new GraphHandler(dbProto, dbHost, dbUser, dbPwd, dbRepo, dbReasoning);
    }

    /**
     * <p>Leverages {@link GraphHandler}</p>
     * @param theId
     * @param theFields
     * @return String JSON
     */
    @GET
    @Path("resource/{id:.*}")
    @Produces({ "application/json" })
    public Response getGenericResource(@PathParam("id") String theId, @QueryParam("fields") List<String> theFields) {
        try {
            // The .* regex lets the id span several segments, so GET resource/a/b/c gives theId
            // "a/b/c". The literal resource/ prefix makes this template win over {collection:.*}.
            // Repeated fields parameters arrive as a list, which is empty when none are given.
            final String aJsonResponse = mServiceHelper.getGenericResource(theId, theFields);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            // Only AnnexError is mapped here; any other exception from the handler leaves the
            // method and is handled by the container.
            return toResponseError(annexError);
        }
    }

    /**
     * Leverages {@link AnnexHandler}
     *
     * @param theId
     * @return String of JSON object of updated resource
     */
    @DELETE
    @Path("resource/{id:.*}")
    @Produces({ "application/json" })
    public Response deleteGenericResource(@PathParam("id") String theId) {
        try {
            // Shares its template with GET resource/{id}, and JAX-RS chooses between the two by
            // HTTP method.
            final String aJsonResponse = mServiceHelper.deleteGenericResource(theId);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * <p>Leverages {@link GraphHandler}</p>
     * @param theCollection
     * @param theLimit
     * @param theOffset
     * @param theOrder
     * @param theFields
     * @param theFilter
     * @return String JSON
     */
    @GET
    @Path("{collection:.*}")
    @Produces({ "application/json" })
    public Response getCollection(@PathParam("collection") String theCollection,
                                  @QueryParam("limit") Integer theLimit,
                                  @QueryParam("offset") Integer theOffset,
                                  @QueryParam("order") List<String> theOrder,
                                  @QueryParam("fields") List<String> theFields,
                                  @QueryParam("filter") List<String> theFilter)
    {

        // An absent limit or offset becomes -1 before the call, so ?limit=10 alone gives aLimit 10
        // and aOffset -1. The null check is needed because unboxing a null Integer would throw.
        final int aLimit = theLimit != null ? theLimit : -1;
        final int aOffset = theOffset != null ? theOffset : -1;
        try {
            // A GET such as people/42 goes to getResource, not here, because the
            // {collection}/{id:.*} template contains a literal slash and so ranks higher.
            final String aJsonResponse = mServiceHelper.getCollection(theCollection, aLimit, aOffset, theOrder, theFields, theFilter);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }

    }

    /**
     * <p>Leverages {@link GraphHandler}</p>
     * @param theProperty
     * @param theLimit
     * @param theOffset
     * @param theOrder
     * @param theFields
     * @param theFilter
     * @return String JSON
     */
    @GET
    @Path("using/{property:.*}")
    @Produces({ "application/json" })
    public Response getCollectionUsingProperty(@PathParam("property") String theProperty,
                                               @QueryParam("limit") Integer theLimit,
                                               @QueryParam("offset") Integer theOffset,
                                               @QueryParam("order") List<String> theOrder,
                                               @QueryParam("fields") List<String> theFields,
                                               @QueryParam("filter") List<String> theFilter)
    {

        // Uses the same -1 defaults as getCollection. The property may contain slashes, so
        // using/ns/name gives theProperty "ns/name".
        final int aLimit = theLimit != null ? theLimit : -1;
        final int aOffset = theOffset != null ? theOffset : -1;

        try {
            final String aJsonResponse = mServiceHelper.getCollectionUsing(theProperty, aLimit, aOffset, theOrder, theFields, theFilter);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }

    }

    /**
     * <p>Leverages {@link GraphHandler}</p>
     * @param theCollection
     * @param theId
     * @param theFields
     * @return String JSON
     * @throws JSONException
     */
    @GET
    @Path("{collection}/{id:.*}")
    @Produces({ "application/json" })
    public Response getResource(@PathParam("collection") String theCollection,
                                @PathParam("id") String theId,
                                @QueryParam("fields") List<String> theFields) throws JSONException
    {
        try {
            // The handler takes the id first and the collection last, the reverse of their order
            // in the path.
            final String aJsonResponse = mServiceHelper.getResource(theId, theFields, theCollection);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * Leverages {@link AnnexHandler}
     *
     * @param theCollection
     * @param theInputFormat
     * @param theBody
     * @return String of JSON representation of resource created
     */
    @POST
    @Path("{collection:.*}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createResource(@PathParam("collection") String theCollection,
                                   @HeaderParam("Content-Type") String theInputFormat,
                                   InputStream theBody)
    {
        try {
            // The raw Content-Type header is passed along with the unread body stream, which can
            // be read only while this request is being handled.
            final String aJsonResponse = mServiceHelper.createResource(theCollection, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * Leverages {@link AnnexHandler}
     *
     * @param theCollection
     * @param theId
     * @param theInputFormat
     * @param theBody
     * @return String of JSON object of updated resource
     */
    @PUT
    @Path("{collection}/{id:.*}")
    @Consumes("application/json")
    @Produces({ "application/json" })
    public Response updateResource(@PathParam("collection") String theCollection,
                                   @PathParam("id") String theId,
                                   @HeaderParam("Content-Type") String theInputFormat,
                                   InputStream theBody) {

        try {
            // Same collection and id template as getResource and deleteResource; the HTTP method
            // decides which one runs.
            final String aJsonResponse = mServiceHelper.updateResource(theCollection, theId, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @PATCH
    @Path("{collection}/{id:.*}")
    @Consumes("application/json")
    public Response patchResource(@PathParam("collection") String theCollection,
                                  @PathParam("id") String theId,
                                  @HeaderParam("Content-Type") String theInputFormat,
                                  InputStream theBody) {

        try {
            final String aJsonResponse = mServiceHelper.patchResource(theCollection, theId, theInputFormat, theBody);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    /**
     * Leverages {@link AnnexHandler}
     *
     * @param theCollection
     * @param theId
     * @return
     * @throws JSONException
     */
    @DELETE
    @Path("{collection}/{id:.*}")
    @Produces({ "application/json" })
    public Response deleteResource(@PathParam("collection") String theCollection, @PathParam("id") String theId)
            throws JSONException
    {
        try {
            // The declared JSONException is not caught here, unlike AnnexError, so it would reach
            // the container.
            final String aJsonResponse = mServiceHelper.deleteResource(theCollection, theId);
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @GET
    @Path("namespaces")
    @Produces({ "application/json" })
    public Response namespaces() {
        try {
            // The literal namespaces path ranks above {collection:.*}, so GET namespaces reaches
            // this method and not getCollection.
            final String aJsonResponse = mServiceHelper.getNamespaces();
            return Response.ok().entity(aJsonResponse).build();
        }
        catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }


    @Override
    @PreDestroy
    public void shutDown() {

        // Delegates cleanup to the handler created in initParams; this also fulfils the abstract
        // shutDown of the base class.
        mServiceHelper.shutDown();
    }

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @HttpMethod("PATCH")
    public @interface PATCH {
    }

}
