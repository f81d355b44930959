/*
 * Serves graph requests that arrive as RPC messages from the HTTP layer, routing each by its type
 * value to one private operation that answers with exactly one reply on the channel. Every
 * operation follows the same sequence: read the matched path values, query parameters, headers or
 * body from the request context, build a GraphHandler from the "kb" path value, call one handler
 * method inside try, turn its JSON text or a caught AnnexError into the reply, shut the handler
 * down in finally, and then write and flush. getMessageRange and canHandle report which message
 * types belong to this service, while handleMessage holds the matching cases. Handlers are made
 * per request and shared by nothing.
 */
package com.selrobex.stardog.protocols.http.annex;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.GraphHandler;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.stardog.Kernel;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.protocols.SPECMessageContext;
import com.selrobex.stardog.protocols.http.server.HTTPConnectionContext;
import com.google.common.collect.Range;
import com.google.inject.Inject;
import com.google.inject.Provider;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Bound to GraphHandler: the superclass receives GraphHandler.class and supplies newHandler, which
 * each operation below calls with the raw, undecoded "kb" path value.
 */
@SuppressWarnings({"NoopMethodInAbstractClass", "UnusedDeclaration"})
public final class GraphService
        extends AbstractAnnexServiceFunction<GraphHandler>
        implements GraphServicePacketTypes.Consts {

    // Guice may call this package-private constructor because it carries @Inject; the Kernel
    // arrives as a Provider rather than an instance and is handed on unchanged together with the
    // handler class.
    @Inject
    /* package */ GraphService(final Provider<Kernel> theKernel) {
        super(theKernel, GraphHandler.class);
    }

    @Override
    public Range<Integer> getMessageRange() {
        return GraphServicePacketTypes.VALUE_RANGE;
    }

    @Override
    public boolean canHandle(final MessageType theType) {
        return GraphServicePacketTypes.contains(theType);
    }

    // Dispatches on the message type's value, one case per GraphServicePacketTypes constant. The
    // "generic" cases address a resource by id only. The others also take a collection from the path.
    @Override
    public void handleMessage(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws StardogException {
        // Switches on value() so constants can act as case labels; a type that passes canHandle
        // but has no case below ends in the default branch.
        switch (theRequest.getMessageType().value()) {
            case GET_GENERIC_RESOURCE:
                getGenericResource(theRequest, theChannel);
                break;

            case CREATE_GENERIC_RESOURCE:
                createGenericResource(theRequest, theChannel);
                break;

            case UPDATE_GENERIC_RESOURCE:
                updateGenericResource(theRequest, theChannel);
                break;

            case DELETE_GENERIC_RESOURCE:
                deleteGenericResource(theRequest, theChannel);
                break;

            case GET_COLLECTION:
                getCollection(theRequest, theChannel);
                break;

            case GET_COLLECTION_BY_PROPERTY:
                getCollectionByProperty(theRequest, theChannel);
                break;

            case GET_RESOURCE:
                getResource(theRequest, theChannel);
                break;

            case CREATE_RESOURCE:
                createResource(theRequest, theChannel);
                break;

            case UPDATE_RESOURCE:
                updateResource(theRequest, theChannel);
                break;

            case DELETE_RESOURCE:
                deleteResource(theRequest, theChannel);
                break;

            case NAMESPACES:
                namespaces(theRequest, theChannel);
                break;

            case PATCH_RESOURCE:
                patchResource(theRequest, theChannel);
                break;
            default:
                // No reply is written on this path: the exception goes back to the caller instead
                // of being sent on the channel.
                throw new StardogException("Unsupported message type: " + theRequest.getMessageType());

        }
    }

    // Looks up a resource by its decoded id alone, with no collection, and forwards the requested
    // field names to the handler.
    private void getGenericResource(final Message<SPECMessageContext,?> theRequest, final Channel theChannel) throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        // MATCHES holds the variables captured from the request path; here "kb" picks the handler
        // and "id" the resource.
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        // Every path value except "kb" goes through AnnexUtils.urlDecode in this class before it
        // reaches the handler.
        String aId = AnnexUtils.urlDecode(aPathParams.get("id"));
        Map<String,List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);
        // A missing fields parameter becomes an empty list here, whereas getCollection and
        // getResource pass the raw Map.get result, which is null when the parameter is absent.
        List<String> aFields = aQueryParams.containsKey("fields") ? aQueryParams.get("fields") : Collections.<String>emptyList();

        Object aResponseMessage;
        MessageType aResponseType;

        // Only AnnexError becomes a reply; any other exception escapes once finally has run, and
        // then nothing is written to the channel.
        try {
            String aJsonStr = aServiceHelper.getGenericResource(aId, aFields);
            // The handler returns JSON as text; toJson turns it into the payload object carried by
            // the reply.
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.GetGenericResource;
        }
        catch(AnnexError annexError) {
            // On failure the payload is the error's plain message string, not JSON, and the reply
            // type is looked up from the error's own type through AnnexErrorTypes.
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            // In finally, so the handler built for this request is shut down whether the call
            // returned or threw.
            aServiceHelper.shutDown();
        }

        // The third argument is always this operation's packet type, even when aResponseType is an
        // error type, so an error reply still carries the operation it came from.
        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.GetGenericResource, aContext, aResponseMessage));
    }

    // Creates a resource from the request body without a collection; createResource does the same
    // with a collection taken from the path.
    private void createGenericResource(final Message<SPECMessageContext,?> theRequest, final Channel theChannel) throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        HttpHeaders aHttpHeaders= aContext.get(HTTPConnectionContext.HEADERS);
        // Content-Type is passed through as the input format; Netty's get returns null when the
        // header is absent, and that null reaches the handler.
        String aInputFormat=aHttpHeaders.get("Content-Type");
        // The payload must already be a String; any other object fails this cast with
        // ClassCastException before a handler is created.
        String aJsonString= (String) theRequest.getObject();
        // getBytes() with no argument encodes with the platform default charset.
        InputStream aInStream=new ByteArrayInputStream(aJsonString.getBytes());

        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        Object aResponseMessage;
        MessageType aResponseType;

        try {
            // The null first argument fills the collection slot that createResource fills from the
            // path.
            String aJsonStr = aServiceHelper.createResource(null, aInputFormat, aInStream);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.CreateGenericResource;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.CreateGenericResource, aContext, aResponseMessage));
    }

    // Sends the body to updateResource for the decoded id with a null collection, reading the body
    // and Content-Type the same way createGenericResource does.
    private void updateGenericResource(Message<SPECMessageContext, ?> theRequest, Channel theChannel)throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        HttpHeaders aHttpHeaders= aContext.get(HTTPConnectionContext.HEADERS);
        String aInputFormat=aHttpHeaders.get("Content-Type");
        String aJsonString= (String) theRequest.getObject();
        InputStream aBody=new ByteArrayInputStream(aJsonString.getBytes());
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aId = AnnexUtils.urlDecode(aPathParams.get("id"));
        Object aResponseMessage;
        MessageType aResponseType;

        try {
            // Argument order is collection, id, format, body; swapping id and collection here
            // would still compile because both are strings.
            String aJsonStr = aServiceHelper.updateResource(null, aId, aInputFormat, aBody);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.UpdateGenericResource;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }
        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.UpdateGenericResource, aContext, aResponseMessage));
    }

    // Deletes by decoded id only; no body, headers or query parameters are read.
    private void deleteGenericResource(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws StardogException{
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aId = AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            String aJsonStr = aServiceHelper.deleteGenericResource(aId);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.DeleteGenericResource;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.DeleteGenericResource, aContext, aResponseMessage));
    }

    // Lists the collection named by the decoded "collection" path value, passing paging, ordering,
    // field and filter query values straight through.
    private void getCollection(final Message<SPECMessageContext, ?> theRequest, final Channel theChannel) throws StardogException{
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aCollection=AnnexUtils.urlDecode(aPathParams.get("collection"));
        Map<String, List<String>> aParameters= aContext.get(HTTPConnectionContext.PARAMETERS);
        // limit and offset arrive as value lists (null when the parameter is missing) and
        // AnnexUtils.toInt turns each into an int.
        int aLimit=AnnexUtils.toInt(aParameters.get("limit"));
        int aOffset=AnnexUtils.toInt(aParameters.get("offset"));
        // order, fields and filter stay as the raw lists, including null when absent, so the
        // handler must cope with both.
        List<String>aOrder=aParameters.get("order");
        List<String>aFields=aParameters.get("fields");
        List<String>aFilter = aParameters.get("filter");
        Object aResponseMessage = null;
        // Unlike the other operations, the success type is set before the try and only the catch
        // overwrites it; the payload starts null for the same reason.
        MessageType aResponseType   = GraphServicePacketTypes.GetCollection;

        try {
            String aJsonStr = aServiceHelper.getCollection(aCollection,aLimit,aOffset,aOrder,aFields, aFilter);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }
        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.GetCollection, aContext, aResponseMessage));
    }

    // Same query handling as getCollection, but the path supplies a decoded "property" instead of
    // a collection, and the call is getCollectionUsing.
    private void getCollectionByProperty(Message<SPECMessageContext, ?> theRequest, Channel theChannel)throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aProperty=AnnexUtils.urlDecode(aPathParams.get("property"));
        Map<String, List<String>> aParameters= aContext.get(HTTPConnectionContext.PARAMETERS);
        int aLimit=AnnexUtils.toInt(aParameters.get("limit"));
        int aOffset=AnnexUtils.toInt(aParameters.get("offset"));
        List<String>aOrder=aParameters.get("order");
        List<String>aFields=aParameters.get("fields");
        List<String>aFilter = aParameters.get("filter");

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            // limit and offset reach the handler in the same positions as in getCollection,
            // directly after the property.
            String aJsonStr = aServiceHelper.getCollectionUsing(aProperty,aLimit,aOffset,aOrder,aFields, aFilter);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.GetCollectionByProperty;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.GetCollectionByProperty, aContext, aResponseMessage));
    }

    // Fetches one resource by decoded collection and id, forwarding the fields query values as
    // they are.
    private void getResource(final Message<SPECMessageContext,?> theRequest, final Channel theChannel) throws StardogException{
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aCollection=AnnexUtils.urlDecode(aPathParams.get("collection"));
        String aId=AnnexUtils.urlDecode(aPathParams.get("id"));
        Map<String, List<String>> aParameters= aContext.get(HTTPConnectionContext.PARAMETERS);
        List<String> aFields = aParameters.get("fields");

        Object aResponseMessage;
        MessageType aResponseType;
        try {
            // The handler's argument order is id, fields, collection, which differs from the order
            // the path values are read above.
            String aJsonStr = aServiceHelper.getResource(aId, aFields, aCollection);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.GetResource;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.GetResource, aContext, aResponseMessage));
    }

    // Creates a resource in the collection named by the decoded "collection" path value, from the
    // body and its Content-Type.
    private void createResource(final Message<SPECMessageContext,?> theRequest, final Channel theChannel)throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        HttpHeaders aHttpHeaders= aContext.get(HTTPConnectionContext.HEADERS);
        String aInputFormat=aHttpHeaders.get("Content-Type");
        // As in createGenericResource, a payload that is not a String fails here before any
        // handler exists.
        String aJsonString= (String) theRequest.getObject();
        InputStream aInStream=new ByteArrayInputStream(aJsonString.getBytes());
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aCollection=AnnexUtils.urlDecode(aPathParams.get("collection"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            String aJsonStr = aServiceHelper.createResource(aCollection, aInputFormat, aInStream);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.CreateResource;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.CreateResource, aContext, aResponseMessage));
    }

    // Both collection and id come from the path; the body and Content-Type are handled as in
    // createResource.
    private void updateResource(final Message<SPECMessageContext,?> theRequest, final Channel theChannel)throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        HttpHeaders aHttpHeaders= aContext.get(HTTPConnectionContext.HEADERS);
        String aInputFormat= aHttpHeaders.get("Content-Type");
        String aJsonString= (String) theRequest.getObject();
        InputStream aBody=new ByteArrayInputStream(aJsonString.getBytes());
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aCollection=AnnexUtils.urlDecode(aPathParams.get("collection"));
        String aId = AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            // Same argument order as updateGenericResource, now with the decoded collection in
            // place of null.
            String aJsonStr = aServiceHelper.updateResource(aCollection, aId, aInputFormat, aBody);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.UpdateResource;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }
        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.UpdateResource, aContext, aResponseMessage));
    }

    // Takes the same inputs as updateResource but calls patchResource, and replies with the
    // PatchResource packet type.
    private void patchResource(final Message<SPECMessageContext,?> theRequest, final Channel theChannel)throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        HttpHeaders aHttpHeaders= aContext.get(HTTPConnectionContext.HEADERS);
        String aInputFormat= aHttpHeaders.get("Content-Type");
        String aJsonString= (String) theRequest.getObject();
        InputStream aBody=new ByteArrayInputStream(aJsonString.getBytes());
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aCollection=AnnexUtils.urlDecode(aPathParams.get("collection"));
        String aId = AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            String aJsonStr = aServiceHelper.patchResource(aCollection, aId, aInputFormat, aBody);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.PatchResource;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }
        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.PatchResource, aContext, aResponseMessage));
    }

    // Deletes by decoded collection and id; like the other delete, it reads no body or headers.
    private void deleteResource(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));
        String aCollection =AnnexUtils.urlDecode(aPathParams.get("collection"));
        String aId=AnnexUtils.urlDecode(aPathParams.get("id"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            String aJsonStr = aServiceHelper.deleteResource(aCollection,aId);
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.DeleteResource;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.DeleteResource, aContext, aResponseMessage));
    }

    // Needs only the "kb" path value; no query parameters, headers or body are read.
    private void namespaces(Message<SPECMessageContext, ?> theRequest, Channel theChannel)throws StardogException {
        SPECMessageContext aContext = theRequest.getContext();
        Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
        GraphHandler aServiceHelper = newHandler(aPathParams.get("kb"));

        Object aResponseMessage;
        MessageType aResponseType;

        try {
            // The handler's getNamespaces result is JSON text that toJson converts into the
            // payload, as for every other operation.
            String aJsonStr = aServiceHelper.getNamespaces();
            aResponseMessage  = AnnexUtils.toJson(aJsonStr);
            aResponseType   = GraphServicePacketTypes.Namespaces;
        }
        catch(AnnexError annexError) {
            aResponseMessage = annexError.getMessage();
            aResponseType   = AnnexErrorTypes.valueOf(annexError.getType());

        } finally {
            aServiceHelper.shutDown();
        }

        theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, GraphServicePacketTypes.Namespaces, aContext, aResponseMessage));
    }
}
