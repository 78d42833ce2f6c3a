/*
 * Holds an application's roles, its owners and its data-privacy flag. Roles are added, looked up
 * and removed by id.
 */
package com.ibm.form.nitro.service.model;

import java.util.List;

/**
 * The roles and ownership of an application.
 */
public interface IApplicationAccess
{
	IRootModel getContainer();

	IApplication getApplication();

	boolean isDataAccessPrivate();

	void setDataAccessPrivate(boolean pDataAccessPrivate);

	List<IRole> getDesignRoles();

	void addOwnerUser(IUser pUser);

	String getSourceAccessDocument();

	void setSourceAccessDocument(String pDoc);

	/**
	 * Returns the new IRole. Its four boolean arguments correspond to IRole's isOpen, isDesigner,
	 * isExposeRead and isExposeWrite.
	 */
	IRole addRole(String pRoleId, String pRoleName, boolean pOpen, boolean pDesigner, boolean pExposeRead,
			boolean pExposeWrite);

	IRole getRoleById(String pRoleId);

	void removeRole(String pRoleId);

	List<IRole> getAllRoles();
}
