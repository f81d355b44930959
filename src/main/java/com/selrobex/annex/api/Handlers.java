/*
 * Builds an AnnexHandler over the given Repository, choosing the concrete handler by testing the
 * requested type against each known handler class in turn.
 */
package com.selrobex.annex.api;

import com.selrobex.collections.exceptions.CollectionsException;
import com.google.common.base.Throwables;

import org.openrdf.repository.Repository;

public final class Handlers {

    private Handlers() {
        throw new AssertionError("Not instantiable!");
    }

    public static <T extends AnnexHandler> T of(final Class<? extends AnnexHandler> theType, final Repository theRepo) {

        // Matches when the requested type is GraphHandler or a supertype of it, so a broader
        // requested type resolves to the earliest matching branch.
        if (theType.isAssignableFrom(GraphHandler.class)) {
            try {
                return (T) new GraphHandler(theRepo);
            } catch (CollectionsException e) {
                // Rethrows the checked exception wrapped in a RuntimeException.
                Throwables.propagate(e);
            }
        } else if (theType.isAssignableFrom(SchemaHandler.class)) {
            return (T) SchemaHandler.newSchemaHandler(theRepo);
        } else if (theType.isAssignableFrom(SearchHandler.class)) {
            return (T) new SearchHandler(theRepo);
        }

        throw new IllegalArgumentException(String.format("The class %s is unknown to this factory", theType.getName()));
    }
}
