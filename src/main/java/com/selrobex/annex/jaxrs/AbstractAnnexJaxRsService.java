/*
 * Base for the JAX-RS resources: it holds the handler that subclasses create and turns an
 * AnnexError into a response whose status comes from the error's type.
 */
package com.selrobex.annex.jaxrs;

import com.selrobex.annex.api.AnnexError;
import com.selrobex.annex.api.AnnexHandler;

import javax.ws.rs.core.Response;

public abstract class AbstractAnnexJaxRsService<T extends AnnexHandler> {

    protected T mServiceHelper;

    public T getHelper() {
        return mServiceHelper;
    }

    protected Response toResponseError(AnnexError theError) {
        final int aStatus = theError.getType().getStatusCode();
        final Response.ResponseBuilder aBuilder = Response.status(aStatus);

        // The body is set only when a message exists, so an error without one gives an empty
        // response with just the status.
        if (theError.getMessage() != null) {
            aBuilder.entity(theError.getMessage());
        }

        return aBuilder.build();
    }

    public abstract void shutDown();

}
