package com.selrobex.collections.exceptions;

/**
 * Raised when an operation on a collection or its database fails.
 */
public class CollectionsException extends Exception {

	private static final long serialVersionUID = 1L;

	public CollectionsException(Throwable theCause) {
		super(theCause);
	}
}
