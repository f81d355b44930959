/*
 * Wraps a given Sesame repository for the handler base class, initializing it once when the object
 * is built and recording in the inherited connected flag whether that worked.
 */
package com.selrobex.annex.repository;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryException;

/**
 * RepositoryHandler over a given Sesame repository, which it initializes.
 */
public class BaseRepositoryHandler extends AbstractRepositoryHandler {

    public BaseRepositoryHandler(Repository theRepository) {
        mRepo = theRepository;
        try {
            // The check lets a repository that is already initialized be passed in without
            // initializing it a second time.
            if (!mRepo.isInitialized()) {
                mRepo.initialize();
            }
            mIsConnected = true;
        } catch (RepositoryException e) {
            // A failure is printed, not thrown, so the object is still built and the false flag is
            // what tells callers the repository cannot be used.
            e.printStackTrace();
            mIsConnected = false;
        }
    }
}
