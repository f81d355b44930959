package com.selrobex.stardog.protocols.http.annex;

import com.selrobex.annex.api.AnnexError.ErrorType;
import com.selrobex.common.protocols.rpc.MessageType;

/**
 * The reply types of annex errors, one per error type, numbered 2100 and up.
 */
public final class AnnexErrorTypes {

	private AnnexErrorTypes() {
	}

	public static MessageType valueOf(final ErrorType theType) {
		return new MessageType(2100 + theType.ordinal(), theType.name());
	}
}
