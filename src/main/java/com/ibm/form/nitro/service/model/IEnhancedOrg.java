/*
 * Adds to IOrg getters for four built-in groups: all authenticated users, anonymous users,
 * instance creators and invited users.
 */
package com.ibm.form.nitro.service.model;

/**
 * An organization together with its predefined special groups.
 */
public interface IEnhancedOrg extends IOrg
{
	IGroup getAllAuthenticatedUsersGroup();

	IGroup getAnonymousUsersGroup();

	IGroup getInstanceCreatorsGroup();

	IGroup getInvitedUsersGroup();
}
