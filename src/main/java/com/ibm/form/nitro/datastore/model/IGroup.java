/*
 * Group member with internal and external ids, a name, an int group type and a last-update stamp.
 * As an IMember it also has getExtId.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;

/**
 * A row of FREEDOM.GROUPS.
 */
public interface IGroup extends IMember
{
	String getGroupId();

	void setGroupId(String pGroupId);

	String getOrgId();

	void setOrgId(String pOrgId);

	String getExtGroupId();

	void setExtGroupId(String pExtGroupId);

	String getGroupName();

	void setGroupName(String pGroupName);

	int getGroupType();

	void setGroupType(int pGroupType);

	void setLastUpdate(Timestamp pLastUpdate);
}
