package com.selrobex.common.protocols.rpc;

/**
 * Stand-in for the host's message type: a number and a name.
 */
public final class MessageType {

	private final int mValue;
	private final String mName;

	public MessageType(int theValue, String theName) {
		mValue = theValue;
		mName = theName;
	}

	public int value() {
		return mValue;
	}

	@Override
	public boolean equals(Object theOther) {
		return theOther instanceof MessageType && ((MessageType) theOther).mValue == mValue;
	}

	@Override
	public int hashCode() {
		return mValue;
	}

	@Override
	public String toString() {
		return mName + "(" + mValue + ")";
	}
}
