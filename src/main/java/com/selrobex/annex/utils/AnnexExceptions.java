/*
 * Maps exceptions to AnnexError values: an authorization failure at the root of the cause chain
 * becomes FORBIDDEN with that cause's message, and anything else becomes SERVER_ERROR wrapping the
 * original exception.
 */
package com.selrobex.annex.utils;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.stardog.security.StardogAuthorizationException;
import com.google.common.base.Throwables;

/**
 * <p>A collection of utility methods to interpret exceptions and generate {@link com.selrobex.annex.api.AnnexError}s.</p>
 *
 */
public final class AnnexExceptions {

	private AnnexExceptions() {
		throw new AssertionError("Not instantiable!");
	}

	public static AnnexError serverOrAuthorizationError(final Exception theException) {
		// Unwrapping to the root cause lets an authorization failure nested inside wrapper
		// exceptions still be reported as FORBIDDEN.
		Throwable aCause = Throwables.getRootCause(theException);
		if (aCause instanceof StardogAuthorizationException) {
			return new AnnexError(aCause.getMessage(), AnnexError.ErrorType.FORBIDDEN);
		}

		return new AnnexError(theException, AnnexError.ErrorType.SERVER_ERROR);
	}
}
