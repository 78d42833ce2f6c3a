package com.ibm.form.nitro.service.common;

/**
 * An iterator over the rows of a database query, which must be closed when done.
 *
 * @param <T> the element type
 */
public interface IResultIterator<T> extends IClosableIterator<T>
{
}
