/*
 * Handles four kinds of search request (general, property, class and individual) by routing each
 * message to a method that reads the request, asks a SearchHandler for a JSON string and writes
 * one reply to the channel. Each method reads the knowledge base and term from the path matches
 * (HTTPConnectionContext.MATCHES) and the remaining options from the query parameters
 * (HTTPConnectionContext.PARAMETERS). It builds a new handler for that knowledge base and shuts it
 * down in a finally block. The reply is sent only after that shutdown. An AnnexError becomes an
 * error reply instead of a result, carrying its message and a type mapped through AnnexErrorTypes.
 */
package com.selrobex.stardog.protocols.http.annex;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.SearchHandler;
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

import java.util.List;
import java.util.Map;

public final class SearchService extends AbstractAnnexServiceFunction<SearchHandler> implements SearchServicePacketTypes.Consts {

	@Inject
	SearchService(Provider<Kernel> theKernel) {
		super(theKernel, SearchHandler.class);
	}

	/**
	 * Returns the block of message type values this service claims, taken from
	 * SearchServicePacketTypes.
	 */
	public Range<Integer> getMessageRange() {
		return SearchServicePacketTypes.VALUE_RANGE;
	}

	public boolean canHandle(MessageType theType) {
		return SearchServicePacketTypes.contains(theType);
	}

	/**
	 * Dispatches on the numeric type value against the constants inherited from
	 * SearchServicePacketTypes.Consts. Any other value throws StardogException, and no reply is
	 * written to the channel.
	 */
	public void handleMessage(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws StardogException {
		switch (theRequest.getMessageType().value()) {
			case SEARCH:
				search(theRequest, theChannel);
				break;
			case PROPERTY_SEARCH:
				propertySearch(theRequest, theChannel);
				break;
			case CLASS_SEARCH:
				classSearch(theRequest, theChannel);
				break;
			case INDIVIDUAL_SEARCH:
				individualSearch(theRequest, theChannel);
				break;
			default:
				throw new StardogException("Unsupported message type: " + theRequest.getMessageType());
		}
	}

	private void search(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws StardogException {
		final SPECMessageContext aContext = theRequest.getContext();
		final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
		// A fresh handler is built for each request from the "kb" path match. The finally block
		// below shuts it down whether the search succeeds or fails.
		final SearchHandler aServiceHelper = newHandler(aPathParams.get("kb"));
		// Only this general search URL-decodes the term. The property, class and individual
		// searches pass the path value on unchanged.
		final String aTerm = AnnexUtils.urlDecode(aPathParams.get("term"));
		final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);
		final String aType = AnnexUtils.getFirstOrNull(aQueryParams.get("type"));
		// Limit and offset both go through AnnexUtils.toInt. What an absent parameter turns into
		// is decided there and is handed to the handler as is.
		final int aLimit = AnnexUtils.toInt(aQueryParams.get("limit"));
		final int aOffset = AnnexUtils.toInt(aQueryParams.get("offset"));

		Object aResponseMessage;
		MessageType aResponseType;
		try {
			final String aJsonStr = aServiceHelper.getSearchResults(aTerm, aType, aLimit, aOffset);
			aResponseMessage = AnnexUtils.toJson(aJsonStr);
			aResponseType = SearchServicePacketTypes.Search;
		}
		catch (AnnexError annexError) {
			aResponseMessage = annexError.getMessage();
			// The error's type string is looked up in AnnexErrorTypes, so the reply's message type
			// tells the client that this is an error and not a result.
			aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
		}
		finally {
			aServiceHelper.shutDown();
		}
		// Runs after the finally block, so the handler is already shut down. The request id links
		// the reply to its request. The second argument is the success or error type, while the
		// third is always Search.
		theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, SearchServicePacketTypes.Search, aContext, aResponseMessage ));
	}

	private void propertySearch(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws StardogException {
		final SPECMessageContext aContext = theRequest.getContext();
		final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
		final SearchHandler aServiceHelper = newHandler(aPathParams.get("kb"));
		final String aTerm = aPathParams.get("term");
		final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);
		final String aDomain = AnnexUtils.getFirstOrNull(aQueryParams.get("domain"));
		// Boolean.parseBoolean gives false for null or for any text other than "true" in any case.
		// For example, "yes" or a missing parameter both search as not searchable.
		final boolean isSearchable = Boolean.parseBoolean(AnnexUtils.getFirstOrNull(aQueryParams.get("searchable")));
		final int aLimit = AnnexUtils.toInt(aQueryParams.get("limit"));
		final int aOffset = AnnexUtils.toInt(aQueryParams.get("offset"));

		Object aResponseMessage;
		MessageType aResponseType;
		try {
			// Unlike the general search, this passes a domain filter and the searchable flag, and
			// takes no type parameter.
			final String aJsonStr = aServiceHelper.getPropertySearchResults(aTerm, aDomain, aLimit, aOffset, isSearchable);
			aResponseMessage = AnnexUtils.toJson(aJsonStr);
			aResponseType = SearchServicePacketTypes.PropertySearch;
		}
		catch (AnnexError annexError) {
			aResponseMessage = annexError.getMessage();
			aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
		}
		finally {
			aServiceHelper.shutDown();
		}
		theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, SearchServicePacketTypes.PropertySearch, aContext, aResponseMessage ));
	}

	private void classSearch(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws StardogException {
		final SPECMessageContext aContext = theRequest.getContext();
		final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
		final SearchHandler aServiceHelper = newHandler(aPathParams.get("kb"));
		final String aTerm = aPathParams.get("term");
		final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);
		final boolean isSearchable = Boolean.parseBoolean(AnnexUtils.getFirstOrNull(aQueryParams.get("searchable")));
		final int aLimit = AnnexUtils.toInt(aQueryParams.get("limit"));
		final int aOffset = AnnexUtils.toInt(aQueryParams.get("offset"));

		Object aResponseMessage;
		MessageType aResponseType;
		try {
			// Class search takes neither a type nor a domain, only the term, paging values and the
			// searchable flag.
			final String aJsonStr = aServiceHelper.getClassSearchResults(aTerm, aLimit, aOffset, isSearchable);
			aResponseMessage = AnnexUtils.toJson(aJsonStr);
			aResponseType = SearchServicePacketTypes.ClassSearch;
		}
		catch (AnnexError annexError) {
			aResponseMessage = annexError.getMessage();
			aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
		}
		finally {
			aServiceHelper.shutDown();
		}
		theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, SearchServicePacketTypes.ClassSearch, aContext, aResponseMessage ));
	}

	private void individualSearch(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws StardogException {
		final SPECMessageContext aContext = theRequest.getContext();
		final Map<String, String> aPathParams = aContext.get(HTTPConnectionContext.MATCHES);
		final SearchHandler aServiceHelper = newHandler(aPathParams.get("kb"));
		final String aTerm = aPathParams.get("term");
		final Map<String, List<String>> aQueryParams = aContext.get(HTTPConnectionContext.PARAMETERS);
		final boolean isSearchable = Boolean.parseBoolean(AnnexUtils.getFirstOrNull(aQueryParams.get("searchable")));
		final int aLimit = AnnexUtils.toInt(aQueryParams.get("limit"));
		final int aOffset = AnnexUtils.toInt(aQueryParams.get("offset"));

		Object aResponseMessage;
		MessageType aResponseType;
		try {
			// The second argument is always null here, so no value from the request reaches that
			// slot. In the property search, that slot carries the domain.
			final String aJsonStr = aServiceHelper.getIndividualSearchResults(aTerm, null, aLimit, aOffset, isSearchable);
			aResponseMessage = AnnexUtils.toJson(aJsonStr);
			aResponseType = SearchServicePacketTypes.IndividualSearch;
		}
		catch (AnnexError annexError) {
			aResponseMessage = annexError.getMessage();
			aResponseType = AnnexErrorTypes.valueOf(annexError.getType());
		}
		finally {
			aServiceHelper.shutDown();
		}
		theChannel.writeAndFlush(Message.create(theRequest.getId(), aResponseType, SearchServicePacketTypes.IndividualSearch, aContext, aResponseMessage ));
	}

}
