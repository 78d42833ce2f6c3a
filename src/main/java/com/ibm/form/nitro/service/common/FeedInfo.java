/*
 * Immutable description of one feed page: its id and titles, the page position, an item iterator
 * whose meaning depends on mSinglePage, and an optional total. The iterator is stored as given,
 * not copied, so its items can be read only once.
 */
package com.ibm.form.nitro.service.common;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

import java.util.Iterator;

/**
 * A page of items to be written as a feed.
 *
 * @param <T> the item type
 */
public class FeedInfo<T>
{
	private final String mId;

	private final LocalizedString mTitle;

	private final LocalizedString mSubtitle;

	private final int mPageNumber;

	private final int mPageSize;

	private final Iterator<T> mIterator;

	/**
	 * True when mIterator yields just this page. When false it yields all items, so page 3 with a
	 * page size of 20 starts after the first 40 items.
	 */
	private final boolean mSinglePage;

	/**
	 * The shorter constructor passes -1 here to mark the total as unknown.
	 */
	private final int mTotalEntryNumber;

	/**
	 * A page whose total number of items is unknown.
	 */
	public FeedInfo(String pId, LocalizedString pTitle, LocalizedString pSubtitle, int pPageNumber, int pPageSize,
			Iterator<T> pIterator, boolean pSinglePage)
	{
		this(pId, pTitle, pSubtitle, pPageNumber, pPageSize, pIterator, pSinglePage, -1);
	}

	/**
	 * @param pPageNumber the number of the page, from 1
	 * @param pIterator the items: those of this page when pSinglePage, else all items
	 * @param pTotalEntryNumber the number of items on all pages, or -1 when unknown
	 */
	public FeedInfo(String pId, LocalizedString pTitle, LocalizedString pSubtitle, int pPageNumber, int pPageSize,
			Iterator<T> pIterator, boolean pSinglePage, int pTotalEntryNumber)
	{
		mId = pId;
		mTitle = pTitle;
		mSubtitle = pSubtitle;
		mPageNumber = pPageNumber;
		mPageSize = pPageSize;
		mIterator = pIterator;
		mSinglePage = pSinglePage;
		mTotalEntryNumber = pTotalEntryNumber;
	}

	public String getId()
	{
		return mId;
	}

	public LocalizedString getTitle()
	{
		return mTitle;
	}

	public LocalizedString getSubtitle()
	{
		return mSubtitle;
	}

	public int getPageNumber()
	{
		return mPageNumber;
	}

	public int getPageSize()
	{
		return mPageSize;
	}

	public Iterator<T> getIterator()
	{
		// Returns the same iterator on every call, so items read by one caller are gone for the
		// next.
		return mIterator;
	}

	public boolean isSinglePage()
	{
		return mSinglePage;
	}

	public int getTotalEntryNumber()
	{
		return mTotalEntryNumber;
	}
}
