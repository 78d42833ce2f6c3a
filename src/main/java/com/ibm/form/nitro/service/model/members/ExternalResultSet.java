/*
 * Holds one sorted page of directory results together with the token of the next page, and builds
 * the comparator used to order members. The comparator first compares the chosen properties, or
 * else the display name, using a locale collator. It then breaks ties by member type and finally
 * by id, so that distinct members seldom compare equal in a SortedSet.
 */
package com.ibm.form.nitro.service.model.members;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

/**
 * A page of directory members in sort order, with the token of the next page.
 *
 * @param <T> the member type
 */
public class ExternalResultSet<T>
{
	private final SortedSet<T> mResults;

	private final String mNextToken;

	/**
	 * @param pResults the members
	 * @param pNextToken the token of the next page, or null when this is the last
	 */
	public ExternalResultSet(SortedSet<T> pResults, String pNextToken)
	{
		// Stores the set as given; its order is that of whatever comparator the caller built it
		// with.
		mResults = pResults;
		mNextToken = pNextToken;
	}

	public SortedSet<T> getResults()
	{
		return mResults;
	}

	public String getNextToken()
	{
		return mNextToken;
	}

	/**
	 * @param pSortByProperties the property ids to sort by, or null to sort by display name
	 * @param pSortLocale the locale of the sort, or null for the server's
	 * @return an order of members by the properties, ignoring case, then by type and id
	 */
	public static Comparator<IExternalMember> getComparator(final List<String> pSortByProperties, Locale pSortLocale)
	{
		final Collator collator = Collator.getInstance(pSortLocale == null ? Locale.getDefault() : pSortLocale);
		// SECONDARY strength makes accent differences count while case differences, which
		// collators commonly treat as tertiary, do not.
		collator.setStrength(Collator.SECONDARY);
		return new Comparator<IExternalMember>()
		{
			@Override
			public int compare(IExternalMember pFirst, IExternalMember pSecond)
			{
				int result = 0;
				if (pSortByProperties == null)
				{
					result = compareValues(pFirst.getProperty(IExternalMemberProperty.displayName),
							pSecond.getProperty(IExternalMemberProperty.displayName));
				}
				else
				{
					// Stops at the first property that differs: with properties A then B, B is
					// read only when A ties. An empty list compares nothing and falls straight
					// through to type and id.
					for (int i = 0; result == 0 && i < pSortByProperties.size(); i++)
					{
						result = compareValues(pFirst.getPropertyById(pSortByProperties.get(i)),
								pSecond.getPropertyById(pSortByProperties.get(i)));
					}
				}
				if (result == 0)
				{
					// A SortedSet treats a comparison of 0 as a duplicate. Without these
					// tie-breakers, two members with the same display name would collapse into one
					// entry.
					result = pFirst.getType().compareTo(pSecond.getType());
				}
				return result != 0 ? result : compareValues(pFirst.getID(), pSecond.getID());
			}

			private int compareValues(String pFirst, String pSecond)
			{
				if (pFirst == null || pSecond == null)
				{
					// Null sorts before any string: (null, "a") gives -1, ("a", null) gives 1, and
					// two nulls give 0.
					return pFirst == null ? (pSecond == null ? 0 : -1) : 1;
				}
				return collator.compare(pFirst, pSecond);
			}
		};
	}
}
