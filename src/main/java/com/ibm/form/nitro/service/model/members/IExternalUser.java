package com.ibm.form.nitro.service.model.members;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A user of the directory.
 */
public interface IExternalUser extends IExternalMember
{
	/**
	 * @param pResultProperties the property ids to read of each group, or null for all
	 * @param pSortByProperties the property ids to sort by, or null
	 * @param pSortLocale the locale of the sort, or null
	 * @param pRecursive whether the groups of the groups count too
	 * @param pMaxResults the most groups returned, or -1 for all
	 * @param pNextToken the token of the page to continue from, or null
	 * @return the groups the user is a member of
	 */
	ExternalResultSet<IExternalGroup> getGroups(Set<String> pResultProperties, List<String> pSortByProperties,
			Locale pSortLocale, boolean pRecursive, int pMaxResults, String pNextToken);
}
