/*
 * Adapts an Iterator to the Enumeration interface by forwarding each call, so callers see exactly
 * the wrapped iterator's elements and end.
 */
package com.ibm.freedom.util.collections;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class makes an Iterator impelement the Enumeration interface.
 * 
 * 
 */
public class IteratorToEnumerationAdapter implements Enumeration {
	private Iterator mItarator;

	public IteratorToEnumerationAdapter(final Iterator pIterator) {
		mItarator = pIterator;
	}

	public boolean hasMoreElements() {
		return mItarator.hasNext();
	}

	public Object nextElement() {
		return mItarator.next();
	}

}
