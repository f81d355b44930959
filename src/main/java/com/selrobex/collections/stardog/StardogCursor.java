/*
 * Wraps an openrdf query result and the repository connection that produced it, exposing the
 * result as both an Iterator and an Iterable. Every method works on the one shared result cursor
 * and rethrows failures unchecked. Callers read results, then call close() to release both.
 */
package com.selrobex.collections.stardog;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.util.Collection;
import java.util.Iterator;

import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.repository.RepositoryConnection;

public final class StardogCursor<T extends QueryResult<S>, S> implements Iterator<S>, Iterable<S>, Closeable {

	private T mResultsCursor;
	private RepositoryConnection mRepoConn;

	/**
	 * close() closes both arguments, so the connection is released along with the result.
	 */
	public StardogCursor(RepositoryConnection theRepoConn, T theResults) {
		this.mRepoConn = theRepoConn;
		this.mResultsCursor = theResults;
	}

	@Override
	public void close() {
		try {			
			
			// The result is closed before its connection, and the connection is closed even if
			// closing the result fails.
			try {
				mResultsCursor.close();
			} finally {
				mRepoConn.close();
			}
			
		} catch (Throwable t) {
			Throwables.propagate(t);
		}
	}

	@Override
	public Iterator<S> iterator() {
		// Drains only the results not yet read into a list, leaving the shared cursor exhausted,
		// so a second call returns an empty iterator.
		Collection<S> aResList = Lists.newArrayList();
		try {
			
			while(mResultsCursor.hasNext()) {
				aResList.add(mResultsCursor.next());
			}
			
		} catch (Throwable t) {
			Throwables.propagate(t);
		}
		
		return aResList.iterator();
	}

	@Override
	public boolean hasNext() {
		
		boolean aResultFlag = false;
		
		try {
			aResultFlag = mResultsCursor.hasNext();
		} catch (QueryEvaluationException e) {
			// Throwables.propagate always throws, wrapping the checked exception in an unchecked
			// one, so the false default is never returned on failure.
			Throwables.propagate(e);
		}
		
		return aResultFlag;
		
	}

	@Override
	public S next() {
		
		S aRes = null;
		

		try {
			aRes = mResultsCursor.next();
		} catch (QueryEvaluationException e) {
			Throwables.propagate(e);
		}
		return aRes;
		
	}

	@Override
	public void remove() {

		try {
			mResultsCursor.remove();
		} catch (Throwable t) {
			Throwables.propagate(t);
		}
		
	}

}
