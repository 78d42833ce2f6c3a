/*
 * A role of one application in one organization, with a name, four flags, and member users and
 * groups, persisted by save. Its dynamic members are instead tied to one form and one record, so
 * the same role can hold different users for different records.
 */
package com.ibm.form.nitro.service.model;

import java.util.List;

/**
 * An application role and its members.
 */
public interface IRole
{
	int getRuntimeState();

	void setAutoCommit(boolean pAutoCommit);

	String getId();

	String getOrgId();

	String getAppId();

	String getName();

	boolean isOpen();

	boolean isDesigner();

	boolean isExposeRead();

	boolean isExposeWrite();

	void setName(String pRoleName);

	void setOpen(boolean pOpen);

	void setDesigner(boolean pDesigner);

	void setExposeRead(boolean pValue);

	void setExposeWrite(boolean pValue);

	List<IUser> getUsers();

	List<IGroup> getGroups();

	void addUser(IUser pUser);

	void removeUser(IUser pUser);

	void addGroup(IGroup pGroup);

	void removeGroup(IGroup pGroup);

	void save();

	/**
	 * Dynamic members are keyed by form and record id and are kept apart from the static lists
	 * returned by getUsers and getGroups.
	 */
	void addDynamicUser(IUser pUser, IForm pForm, String pRecordId);

	void addDynamicGroup(IGroup pGroup, IForm pForm, String pRecordId);

	List<IGroup> getDynamicGroups(IForm pForm, String pRecordId);

	List<IUser> getDynamicUsers(IForm pForm, String pRecordId);

	void removeDynamicUser(IUser pUser, IForm pForm, String pRecordId);

	void removeDynamicGroup(IGroup pGroup, IForm pForm, String pRecordId);
}
