package com.ibm.form.nitro.service.common;

import java.util.Iterator;

/**
 * An iterator that holds resources, such as an open result set, until it is closed.
 *
 * @param <T> the element type
 */
public interface IClosableIterator<T> extends Iterator<T>
{
	/**
	 * Releases the resources; iterating further is not allowed.
	 */
	void close();
}
