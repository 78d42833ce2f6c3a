/*
 * Finds groups by external id in several forms (with org, with org and type, exclusive, or alone),
 * by name, by user, by role, or dynamically by record. Role membership is changed by ids alone:
 * org, group, app and role.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes groups and their application roles.
 */
public interface IGroupData
{
	void createGroup(IGroup pGroup);

	void updateGroup(IGroup pGroup);

	Iterator<IGroup> getAllGroups();

	IGroup getGroupByExternalId(String pOrgId, String pExtGroupId);

	IGroup getGroupByExternalIdExclusive(String pOrgId, String pExtGroupId);

	IGroup getGroupByExternalIdAndType(String pOrgId, String pExtGroupId, int pGroupType);

	IGroup getGroupByName(String pOrgId, String pGroupName);

	IGroup getGroupByOnlyExternalId(String pExtGroupId);

	Iterator<IGroup> getReducedGroupsByUserId(String pOrgId, String pUserId);

	Iterator<IGroup> getGroupsByRoleId(String pOrgId, String pAppId, String pRoleId);

	/**
	 * Returns a List rather than an Iterator, unlike most lookups here.
	 */
	List<IGroup> getDesignGroupsByAppID(String pOrgId, String pAppId);

	/**
	 * Dynamic groups are resolved per record and need form, role and record ids, unlike the static
	 * getGroupsByRoleId.
	 */
	Iterator<IGroup> getDynamicGroups(String pOrgId, String pAppId, String pFormId, String pRoleId, String pRecordId);

	/**
	 * Links a group to an app role by ids only, so no IGroup needs loading.
	 */
	void addGroupToRole(String pOrgId, String pGroupId, String pAppId, String pRoleId);

	void removeGroupFromRole(String pOrgId, String pGroupId, String pAppId, String pRoleId);
}
