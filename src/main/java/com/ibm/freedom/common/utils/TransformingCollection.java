/*
 * Presents a source collection through a Transformer. Iteration transforms each source element on
 * demand, size and remove act on the source directly, and add converts back with a second
 * transformer. Other AbstractCollection methods, such as contains and toArray, see the transformed
 * elements because they are built on the iterator.
 */
package com.ibm.freedom.common.utils;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections.Transformer;

/**
 * A view of a collection whose elements are transformed as they are read.
 *
 * @param <T> the element type of the view
 */
public class TransformingCollection<T> extends AbstractCollection<T>
{
	private final Collection<Object> mSource;

	private final Transformer mToView;

	private final Transformer mToSource;

	private TransformingCollection(Collection<Object> pSource, Transformer pToView, Transformer pToSource)
	{
		mSource = pSource;
		mToView = pToView;
		mToSource = pToSource;
	}

	/**
	 * @param pSource the collection viewed
	 * @param pToView transforms a source element into a view element
	 * @param pToSource transforms an added view element into a source element, or null when the
	 *        view takes no additions
	 * @return the view
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> decorate(Collection<?> pSource, Transformer pToView, Transformer pToSource)
	{
		return new TransformingCollection<T>((Collection<Object>) pSource, pToView, pToSource);
	}

	@Override
	public Iterator<T> iterator()
	{
		final Iterator<Object> source = mSource.iterator();
		return new Iterator<T>()
		{
			@Override
			public boolean hasNext()
			{
				return source.hasNext();
			}

			@SuppressWarnings("unchecked")
			@Override
			public T next()
			{
				// Nothing is cached: each call to next transforms the source element again.
				return (T) mToView.transform(source.next());
			}

			@Override
			public void remove()
			{
				source.remove();
			}
		};
	}

	@Override
	public int size()
	{
		return mSource.size();
	}

	@Override
	public boolean add(T pElement)
	{
		// Without a back-transformer the view rejects additions, as AbstractCollection's own add
		// does.
		if (mToSource == null)
		{
			throw new UnsupportedOperationException();
		}
		return mSource.add(mToSource.transform(pElement));
	}
}
