package com.ibm.form.nitro.service.model.members;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A group of the directory.
 */
public interface IExternalGroup extends IExternalMember
{
	/**
	 * @return the group type, 0 for a plain directory group
	 */
	int getGroupType();

	/**
	 * @return the users that are members of the group
	 */
	ExternalResultSet<IExternalUser> getUserChildren(Set<String> pResultProperties, List<String> pSortByProperties,
			Locale pSortLocale, int pMaxResults, String pNextToken);
}
