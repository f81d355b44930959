/*
 * Builds a handler backed by a Stardog repository. builder(...) captures the connection string and
 * credentials, reasoning defaults to NONE unless reasoning() is called, and build() runs the
 * private constructor, which creates and initializes the repository. All query and update behavior
 * comes from AbstractRepositoryHandler.
 */
package com.selrobex.annex.repository;

import com.selrobex.stardog.api.ConnectionConfiguration;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.selrobex.stardog.sesame.StardogRepository;

import org.openrdf.repository.RepositoryException;

/**
 * StardogHandler implementation powered by Stardog
 *
 */
public final class StardogHandler extends AbstractRepositoryHandler {


    /**
     * A RepositoryException during creation or initialization is printed and swallowed, so
     * isConnected() returning false is the only sign of failure.
     */
    private StardogHandler(String theConnStr, String theUser, String thePass, ReasoningType theReasoningLevel) {
        mIsConnected = false;

        try {
            this.mRepo = new StardogRepository(
                    ConnectionConfiguration
                            .from(theConnStr)
                            .credentials(theUser, thePass)
                            .reasoning(theReasoningLevel)
            );
            System.out.println("--> DB Connection to: " + theConnStr);
            this.mRepo.initialize();
            // Reached only after initialize() returns without throwing.
            mIsConnected = true;
        } catch (RepositoryException e) {
            e.printStackTrace();
        }

    }


    public static StardogHandlerBuilder builder(String theConnectionStr, String theUser, String thePassword) {
        return new StardogHandlerBuilder(theConnectionStr, theUser, thePassword);
    }


    public static class StardogHandlerBuilder {
        private String mConnectionStr;
        private String mUser;
        private String mPassword;
        private ReasoningType mReasoningLevel;


        StardogHandlerBuilder(String theConnStr, String theUser, String thePassword) {
            mConnectionStr = theConnStr;
            mUser = theUser;
            mPassword = thePassword;
            // Reasoning stays off unless reasoning() overrides it before build().
            mReasoningLevel = ReasoningType.NONE;
        }

        public StardogHandlerBuilder reasoning(ReasoningType theReasoningType) {
            mReasoningLevel = theReasoningType;
            return this;
        }

        /**
         * Every call creates and initializes a separate repository from the current builder
         * values.
         */
        public StardogHandler build() {
            return new StardogHandler(mConnectionStr, mUser, mPassword, mReasoningLevel);
        }
    }
}
