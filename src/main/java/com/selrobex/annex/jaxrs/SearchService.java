package com.selrobex.annex.jaxrs;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.SearchHandler;
import com.selrobex.collections.stardog.StardogCredentials;
import com.selrobex.collections.stardog.StardogServerAddress;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletConfig;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/search")
public final class SearchService extends AbstractAnnexJaxRsService<SearchHandler> implements AnnexService {

    @Context ServletConfig mConfig;

    @PostConstruct
    public void initParams() {
        final String dbProto    = mConfig.getInitParameter("annex.db.protocol");
        final String dbHost     = mConfig.getInitParameter("annex.db.host");
        final String dbUser     = mConfig.getInitParameter("annex.db.user");
        final String dbPwd      = mConfig.getInitParameter("annex.db.password");
        final String dbRepo     = mConfig.getInitParameter("annex.db.repository");

        StardogServerAddress aServAddr = new StardogServerAddress(dbProto, dbHost);
        StardogCredentials aCredentials = new StardogCredentials(dbUser, dbPwd);

        mServiceHelper = new SearchHandler(aServAddr, aCredentials, dbRepo);
    }


    @GET
    @Path("{term}")
    @Produces(MediaType.APPLICATION_JSON)
        /**
         * Queries a data-source and provides a set of valid URIs, which it is possible to match in a resource
         * @param theTerm  - a term describing the search query
         * @param theType - if provided, the type of the resources to search for
         * @param theLimit - if provided, limits the query to a range of results
         * @param theOffset - if provided, gives an offset to the limit defined
         */
    public Response getSearchResults(@PathParam("term") String theTerm, @QueryParam("type") String theType, @QueryParam("limit") Integer theLimit, @QueryParam("offset") Integer theOffset) {

        int aLimit  = (theLimit != null) ? theLimit : -1;
        int aOffset = (theOffset != null) ? theOffset : -1;

        try {
            String aJson = mServiceHelper.getSearchResults(theTerm, theType, aLimit, aOffset);
            return Response.ok().entity(aJson).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @GET
    @Path("property/{term}")
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Queries a data-source and provides a set of valid URIs that identify properties usually attached in some domain
     * @param theTerm   - a term describing the search query
     * @param theDomain  - a domain URI which can be associated with given properties
     * @param theLimit  - if provided, limits the query to a range of results
     * @param theOffset - if provided, gives an offset to the limit defined
     * @param isSearchable - whether to restrict the search to searchable properties
     */
    public Response getPropertySearchResults(@PathParam("term") String theTerm, @QueryParam("domain") String theDomain, @QueryParam("limit") Integer theLimit, @QueryParam("offset") Integer theOffset, @QueryParam("searchable") boolean isSearchable) {

        int aLimit  = (theLimit != null) ? theLimit : -1;
        int aOffset = (theOffset != null) ? theOffset : -1;

        try {
            String aJson = mServiceHelper.getPropertySearchResults(theTerm, theDomain, aLimit, aOffset, isSearchable);
            return Response.ok().entity(aJson).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }

    @GET
    @Path("class/{term}")
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Queries a data-source and provides a set of valid URIs that identify class types encoded in a given data-source
     * @param theTerm   - a term describing the search query
     * @param theLimit   - limits the number of responses given
     * @param theOffset  - gives an offset to the limit given
     * @param isSearchable - whether to restrict the search to searchable classes
     */
    public Response getClassSearchResults(@PathParam("term") String theTerm, @QueryParam("limit") Integer theLimit, @QueryParam("offset") Integer theOffset, @QueryParam("searchable") boolean isSearchable) {

        int aLimit  = (theLimit != null) ? theLimit : -1;
        int aOffset = (theOffset != null) ? theOffset : -1;

        try {
            String aJson = mServiceHelper.getClassSearchResults(theTerm, aLimit, aOffset, isSearchable);
            return Response.ok().entity(aJson).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }


    @GET
    @Path("individual/{term}")
    @Produces(MediaType.APPLICATION_JSON)
    /**
     * Queries a data-source and provides a set of valid URIs that identify individual resource types encoded in a given data-source
     * @param theTerm   - a term describing the search query
     * @param theLabelProp  - a particular property to mark as label for a given resource
     * @param theLimit   - limits the number of responses given
     * @param theOffset  - gives an offset to the limit given
     * @param isSearchable - whether to restrict the search to searchable properties
     */
    public Response getIndividualSearchResults(@PathParam("term") String theTerm, @QueryParam("label") String theLabelProp, @QueryParam("limit") Integer theLimit, @QueryParam("offset") Integer theOffset, @QueryParam("searchable") boolean isSearchable) {

        int aLimit  = (theLimit != null) ? theLimit : -1;
        int aOffset = (theOffset != null) ? theOffset : -1;

        try {
            String aJson = mServiceHelper.getIndividualSearchResults(theTerm, theLabelProp, aLimit, aOffset, isSearchable);
            return Response.ok().entity(aJson).build();
        } catch (AnnexError annexError) {
            return toResponseError(annexError);
        }
    }
    
    @Override
    @PreDestroy
    public void shutDown() {
        mServiceHelper.shutDown();
    }
}
