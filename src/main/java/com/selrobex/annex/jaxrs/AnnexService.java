/*
 * Marker interface with no members, implemented by the JAX-RS resource classes.
 */
package com.selrobex.annex.jaxrs;

public interface AnnexService {
}
