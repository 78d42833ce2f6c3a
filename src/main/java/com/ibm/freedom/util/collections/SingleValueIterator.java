package com.ibm.freedom.util.collections;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator for a single value. It acts like a read-only queue, when the one
 * item is removed the iterator is empty. This class implements both Iterator
 * (with remove unimplemented) and the Enumeration classes so it can act like
 * either.
 * 
 * 
 * @param <E>
 *            the type of item to iterate over
 */
public class SingleValueIterator<E> implements Iterator<E>, Enumeration<E> {

	private E mItem;

	public SingleValueIterator(final E pItem) {
		mItem = pItem;
	}

	public boolean hasNext() {
		// A null item means the iterator starts empty, so null is never returned as a value.
		return mItem != null;
	}

	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		final E next = mItem;
		// Clearing the field ends iteration; a second next() throws NoSuchElementException.
		mItem = null;
		return next;
	}

	public E nextElement() {
		return next();
	}

	public boolean hasMoreElements() {
		return hasNext();
	}

	/**
	 * Not supported by this implementation.
	 * 
	 * @throws UnsupportedOperationException
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
