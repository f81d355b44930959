package com.selrobex.common.base;

import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Stand-in for the database maker's iterator that holds resources until closed.
 */
public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

	@Override
	void close();

	/**
	 * The iterators one after the other; closing the result closes every closeable one.
	 */
	static <T> CloseableIterator<T> concat(final Iterable<? extends Iterator<? extends T>> theIterators) {
		final Iterator<T> aAll = Iterators.concat(theIterators.iterator());
		return new CloseableIterator<T>() {
			public boolean hasNext() {
				return aAll.hasNext();
			}

			public T next() {
				return aAll.next();
			}

			public void close() {
				for (Iterator<? extends T> aIterator : theIterators) {
					if (aIterator instanceof CloseableIterator) {
						((CloseableIterator<? extends T>) aIterator).close();
					}
				}
			}
		};
	}
}
