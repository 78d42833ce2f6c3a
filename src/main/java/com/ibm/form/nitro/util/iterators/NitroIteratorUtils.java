/*
 * Wraps an iterator in a result iterator that applies a Commons Collections Transformer to each
 * element as it is read, and passes remove and close through. Close reaches the wrapped iterator
 * only when it is an IClosableIterator; otherwise close does nothing.
 */
package com.ibm.form.nitro.util.iterators;

import com.ibm.form.nitro.service.common.IClosableIterator;
import com.ibm.form.nitro.service.common.IResultIterator;

import java.util.Iterator;

import org.apache.commons.collections.Transformer;

/**
 * Iterator helpers that keep the underlying result open until it is closed.
 */
public class NitroIteratorUtils {

	private NitroIteratorUtils() {
	}

	/**
	 * @return an iterator over the transformed elements of pIterator; closing it closes pIterator
	 *         when that is closable
	 */
	public static <T> IResultIterator<T> transformingIterator(final Iterator<?> pIterator, final Transformer pTransformer) {
		return new IResultIterator<T>() {
			public boolean hasNext() {
				return pIterator.hasNext();
			}

			@SuppressWarnings("unchecked")
			public T next() {
				// Each element is transformed when next is called, and the result is cast to T
				// without a check.
				return (T) pTransformer.transform(pIterator.next());
			}

			public void remove() {
				pIterator.remove();
			}

			public void close() {
				if (pIterator instanceof IClosableIterator) {
					((IClosableIterator<?>) pIterator).close();
				}
			}
		};
	}
}
