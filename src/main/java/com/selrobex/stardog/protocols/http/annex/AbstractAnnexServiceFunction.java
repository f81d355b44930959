package com.selrobex.stardog.protocols.http.annex;

import com.selrobex.annex.api.AnnexHandler;
import com.selrobex.annex.api.Handlers;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.stardog.Kernel;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.protocols.SPECMessageContext;
import com.selrobex.stardog.protocols.http.annex.openrdf.AnnexRepository;
import com.google.common.collect.Range;
import com.google.inject.Provider;

import io.netty.channel.Channel;

/**
 * Base of the annex service functions the database server loads: each serves a range of message
 * types with a handler opened on the request's knowledge base.
 */
public abstract class AbstractAnnexServiceFunction<T extends AnnexHandler> {

	private final Provider<Kernel> mKernel;

	private final Class<T> mHandlerType;

	protected AbstractAnnexServiceFunction(final Provider<Kernel> theKernel, final Class<T> theHandlerType) {
		mKernel = theKernel;
		mHandlerType = theHandlerType;
	}

	public abstract Range<Integer> getMessageRange();

	public abstract boolean canHandle(MessageType theType);

	/**
	 * Writes exactly one reply to the channel, carrying the request's id.
	 */
	public abstract void handleMessage(Message<SPECMessageContext, ?> theRequest, Channel theChannel) throws StardogException;

	/**
	 * A handler over the knowledge base, opened as a Sesame repository on the server's own
	 * connection. The caller shuts it down.
	 */
	protected T newHandler(final String theKb) {
		return Handlers.of(mHandlerType, new AnnexRepository(mKernel.get(), theKb));
	}
}
