/*
 * Finds users and groups in an organization, optionally creating them in the database and in the
 * directory, and verifies user details. The default methods narrow the full lookups: they pass one
 * create flag for both creation flags and fix the remaining arguments.
 */
package com.ibm.form.nitro.service.model;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds, creates and verifies the users and groups of the organizations.
 */
public interface IUserModel
{
	IRootModel getContainer();

	void setContainer(IRootModel pContainer);

	/**
	 * Unlike getUserByLoginId, this takes the HttpServletRequest of the signed-in session.
	 */
	IUser getLoggedInUserByLoginId(String pOrgId, String pLoginId, HttpServletRequest pRequest);

	IUser getUserByLoginId(String pOrgId, String pLoginId, boolean pCreateIfMissingInDB,
			boolean pCreateIfMissingInDirectory, boolean pVerifyDetails);

	/**
	 * Finds the user, and when pCreateIfMissing is set creates a missing user whether or not the
	 * directory knows it. The details are not verified.
	 */
	default IUser getUserByLoginId(String pOrgId, String pLoginId, boolean pCreateIfMissing)
	{
		// For example, getUserByLoginId(org, login, true) calls the full form with (true, true,
		// false): create in the database, create in the directory, no verification. With false,
		// nothing is created.
		return getUserByLoginId(pOrgId, pLoginId, pCreateIfMissing, pCreateIfMissing, false);
	}

	IUser getUserByUserId(String pOrgId, String pUserId);

	boolean verifyUserDetails(IUser pUser, boolean pForceUpdate, boolean pIsCurrentUser, boolean pAllowNoExternalUser);

	IUser getGuestUser(String pOrgId);

	IEnhancedOrg getOrg(String pOrgId);

	void logoutUser(IUser pUser);

	IGroup getGroupByName(String pOrgId, String pGroupName, boolean pCreateIfMissing);

	IGroup getGroupByExternalIdOrName(String pOrgId, String pGroupId, String pGroupName, int pGroupType,
			boolean pCreateIfMissing, boolean pForceCreate);

	/**
	 * Finds the group, and when pCreateIfMissing is set creates a missing group whether or not the
	 * directory knows it.
	 */
	default IGroup getGroupByExternalIdOrName(String pOrgId, String pGroupId, String pGroupName, int pGroupType,
			boolean pCreateIfMissing)
	{
		// pCreateIfMissing is passed as both pCreateIfMissing and pForceCreate, so false means
		// neither.
		return getGroupByExternalIdOrName(pOrgId, pGroupId, pGroupName, pGroupType, pCreateIfMissing, pCreateIfMissing);
	}

	/**
	 * Finds the group by its external id alone.
	 */
	default IGroup getGroupByExternalId(String pOrgId, String pGroupId, int pGroupType, boolean pCreateIfMissing,
			boolean pForceCreate)
	{
		// Passes null as the group name, so only pGroupId can identify the group, and keeps both
		// create flags as given.
		return getGroupByExternalIdOrName(pOrgId, pGroupId, null, pGroupType, pCreateIfMissing, pForceCreate);
	}

	boolean isUserInRole(IUser pUser, String pRole);

	IMember getMemberByExternalId(String pMemberId);
}
