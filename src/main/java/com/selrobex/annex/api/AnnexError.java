/*
 * Checked exception that pairs a cause or message with an ErrorType, whose status code callers
 * read through getType().getStatusCode().
 */
package com.selrobex.annex.api;

public final class AnnexError extends Exception {

	/**
	 * Each constant carries the HTTP-style status code it maps to, such as NOT_FOUND giving 404.
	 */
	public static enum ErrorType {
		SERVER_ERROR(500),
		NOT_FOUND(404),
		BAD_REQUEST(400),
		FORBIDDEN(403);
		
		private final int mStatusCode;
		
		private ErrorType(int theStatusCode) {
			mStatusCode = theStatusCode;
		}
		
		public int getStatusCode() {
			return mStatusCode;
		}
	}
	
	/**
	 * Assigned by every constructor from the caller's argument, with no null check.
	 */
	private ErrorType mType;
	
	public AnnexError(final Throwable theThrowable, final ErrorType theType) {
		super(theThrowable);
		mType = theType;
	}
	
	public AnnexError(final String theString, final ErrorType theType) {
		super(theString);
		mType = theType;
	}
	
	public AnnexError(final ErrorType theType) {
		super();
		mType = theType;
	}
	
	public ErrorType getType() {
		return mType;
	}
}
