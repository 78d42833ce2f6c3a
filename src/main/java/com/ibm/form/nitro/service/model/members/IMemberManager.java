package com.ibm.form.nitro.service.model.members;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The directory of users and groups that the server runs with.
 */
public interface IMemberManager
{
	/**
	 * @return the login id of the user that the principal name of the sign-in names
	 */
	String convertPrincipalToLoginId(String pPrincipalName);

	/**
	 * @return the directory's id of the property for members of the type
	 */
	String getSpecificPropertyId(IExternalMemberType pType, IExternalMemberProperty pProperty);

	/**
	 * @param pIdentifier the user's id or login name
	 * @param pResultProperties the property ids to read, or null for all
	 * @return the user, or null when the directory has none
	 */
	IExternalUser getUserByIdentifier(String pIdentifier, Set<String> pResultProperties);

	/**
	 * @param pIdentifier the group's id or name
	 * @param pResultProperties the property ids to read, or null for all
	 * @return the group, or null when the directory has none
	 */
	IExternalGroup getGroupByIdentifier(String pIdentifier, Set<String> pResultProperties);

	/**
	 * Finds the members of one type whose properties contain any of the criteria values, ignoring
	 * case.
	 *
	 * @param pCriteria the values sought, by property id
	 * @param pMaxResults the most members returned, or -1 for all
	 */
	ExternalResultSet<IExternalMember> search(IExternalMemberType pType, Map<String, String> pCriteria,
			Set<String> pResultProperties, List<String> pSortByProperties, Locale pSortLocale, int pMaxResults,
			String pNextToken);

	/**
	 * Finds users and groups together; users by the user criteria, groups by the group criteria.
	 */
	ExternalResultSet<IExternalMember> search(Map<String, String> pUserCriteria, Map<String, String> pGroupCriteria,
			Set<String> pUserResultProperties, Set<String> pGroupResultProperties, List<String> pUserSortByProperties,
			List<String> pGroupSortByProperties, Locale pSortLocale, int pMaxResults, String pNextToken);
}
