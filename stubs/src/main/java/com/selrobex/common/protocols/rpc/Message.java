package com.selrobex.common.protocols.rpc;

/**
 * Stand-in for the host's RPC message: an id, a type, the type of the request it answers, a
 * context and a body.
 */
public final class Message<C, T> {

	private final long mId;
	private final MessageType mType;
	private final MessageType mRequestType;
	private final C mContext;
	private final T mObject;

	private Message(long theId, MessageType theType, MessageType theRequestType, C theContext, T theObject) {
		mId = theId;
		mType = theType;
		mRequestType = theRequestType;
		mContext = theContext;
		mObject = theObject;
	}

	public static <C, T> Message<C, T> create(long theId, MessageType theType, MessageType theRequestType, C theContext, T theObject) {
		return new Message<C, T>(theId, theType, theRequestType, theContext, theObject);
	}

	public long getId() {
		return mId;
	}

	public MessageType getMessageType() {
		return mType;
	}

	public MessageType getRequestType() {
		return mRequestType;
	}

	public C getContext() {
		return mContext;
	}

	public T getObject() {
		return mObject;
	}
}
