/*
 * A group belongs to one IEnhancedOrg. It has an internal id and an external id, a name, an
 * integer type and a list of member users.
 */
package com.ibm.form.nitro.service.model;

import java.util.List;

/**
 * A group of users of an organization.
 */
public interface IGroup extends IMember
{
	IRootModel getContainer();

	String getGroupId();

	String getExternalGroupId();

	IEnhancedOrg getOrg();

	String getGroupName();

	List<IUser> getUsersInGroup();

	/**
	 * The same integer that PublicGroupTypeFilters maps categories to, such as 0 or 5.
	 */
	int getGroupType();
}
