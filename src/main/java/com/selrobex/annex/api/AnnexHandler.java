package com.selrobex.annex.api;

/**
 * A handler behind the web services and the plug-in: it serves requests until shut down.
 */
public interface AnnexHandler {

	/**
	 * Releases the handler's database resources.
	 */
	void shutDown();
}
