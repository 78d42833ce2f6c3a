/*
 * Wraps one datastore role row and exposes its name, flags and membership through the service
 * model. Setters skip unchanged values and mark the wrapper dirty. While auto-commit is on, they
 * write the row back at once through internalUpdate; with it off, changes accumulate until save.
 * Membership calls for users and groups, both role-wide and per form record, go straight to the
 * data stores reached through the static RootModelImpl.sDataStoreFactory, so that factory must be
 * set on the root model before any of them run. User lists fill in missing email addresses from
 * the container's member manager.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IRecordGroupRole;
import com.ibm.form.nitro.datastore.model.IRecordUserRole;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IExternalUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang.StringUtils;

public class RoleImpl
implements IRole
{
	protected IRootModel mContainer;
	protected com.ibm.form.nitro.datastore.model.IRole mDbRole;
	/**
	 * While true, each setter persists its change immediately; setAutoCommit(false) turns it off
	 * and save turns it back on.
	 */
	protected boolean mAutoCommit = true;
	/**
	 * True when mDbRole holds changes not yet written through updateRole.
	 */
	protected boolean mIsDirty = false;
	/**
	 * Kept only on this wrapper in memory; it is never copied into or read from the role row.
	 */
	private int mRuntimeFlags = 0;

	public RoleImpl(IRootModel pContainer, com.ibm.form.nitro.datastore.model.IRole pRole)
	{

		mContainer = pContainer;
		mDbRole = pRole;
	}

	private void internalUpdate()
	{
		// The dirty check stops save and auto-commit setters from issuing an update when nothing
		// changed; the flag is cleared only after updateRole returns, so a failing update leaves
		// the changes marked for a later save.
		if (mIsDirty)
		{
			RootModelImpl.sDataStoreFactory.getRoleData().updateRole(mDbRole);
			mIsDirty = false;
		}
	}

	/**
	 * Sets the runtime flags of this role
	 */
	public void setRuntimeState(int pFlags)
	{
		mRuntimeFlags = pFlags;
	}

	@Override
	public int getRuntimeState()
	{
		return mRuntimeFlags;
	}

	@Override
	public void setAutoCommit(boolean pAutoCommit)
	{
		mAutoCommit = pAutoCommit;
	}

	// Methods which obtain values from the data repository //
	@Override
	public String getId()
	{

		return mDbRole.getRoleId();
	}

	public String getOrgId()
	{

		return mDbRole.getOrgId();
	}

	public String getAppId()
	{

		return mDbRole.getAppId();
	}

	@Override
	public String getName()
	{

		return mDbRole.getRoleName();
	}

	public boolean isOpen()
	{

		return mDbRole.isRoleOpen();
	}

	@Override
	public boolean isDesigner()
	{

		return mDbRole.isDesignPerm();
	}

	public boolean isExposeRead()
	{

		return mDbRole.isExposeRead();
	}

	public boolean isExposeWrite()
	{

		return mDbRole.isExposeWrite();
	}

	@Override
	public void setName(String pRoleName)
	{
		// StringUtils.equals treats two nulls as equal, so setting a null name on a role whose
		// name is already null does nothing.
		if (StringUtils.equals(getName(), pRoleName))
			return;

		mIsDirty = true;
		mDbRole.setRoleName(pRoleName);

		// With auto-commit off, the new name stays only in mDbRole until save is called; the other
		// setters follow the same pattern.
		if (mAutoCommit)
		{
			internalUpdate();
		}
	}

	@Override
	public void setOpen(boolean pOpen)
	{
		if (isOpen() == pOpen)
			return;

		mIsDirty = true;
		mDbRole.setRoleOpen(pOpen);

		if (mAutoCommit)
		{
			internalUpdate();
		}
	}

	@Override
	public void setDesigner(boolean pDesigner)
	{
		if (isDesigner() == pDesigner)
			return;

		mIsDirty = true;
		mDbRole.setDesignPerm(pDesigner);

		if (mAutoCommit)
		{
			internalUpdate();
		}
	}

	@Override
	public void setExposeRead(boolean pValue)
	{
		if (isExposeRead() == pValue)
			return;

		mIsDirty = true;
		mDbRole.setExposeRead(pValue);

		if (mAutoCommit)
		{
			internalUpdate();
		}
	}

	@Override
	public void setExposeWrite(boolean pValue)
	{
		if (isExposeWrite() == pValue)
			return;

		mIsDirty = true;
		mDbRole.setExposeWrite(pValue);

		if (mAutoCommit)
		{
			internalUpdate();
		}
	}

	@Override
	public List<IUser> getUsers()
	{
		// Membership is scoped by org, app and role id together.
		Iterator<com.ibm.form.nitro.datastore.model.IUser> users = RootModelImpl.sDataStoreFactory.getUserData().getUsersByRoleId(getOrgId(), getAppId(), getId());
		ArrayList<IUser> usersList = new ArrayList<IUser>();
		while (users.hasNext())
		{
			com.ibm.form.nitro.datastore.model.IUser user = users.next();
			UserImpl userImpl = new UserImpl(user, mContainer);
			
			//If the stored email is empty, ask the member manager for the email property explicitly.
	    	if(user.getEmail() == null || "".equals(user.getEmail()))
	    	{
		    	// Only the email property is requested, under the member manager's own id for that
		    	// property; if the result is null or blank, the stored empty email is kept.
		    	Set<String> pProperties = new CopyOnWriteArraySet<>();
	    		String prop = mContainer.getMemberManager().getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.email);
	    		pProperties.add(prop);
	    		IExternalUser extUser = mContainer.getMemberManager().getUserByIdentifier(user.getLoginId(), pProperties);
	    		if(extUser != null)
	    		{
	    			String email = extUser.getProperty(IExternalMemberProperty.email);
	    			if(email != null && !email.trim().equals(""))
	    			{
			    		userImpl.setEmail(email);
	    			}
	    		}
	    	}
	    	usersList.add(userImpl);
		}
		return usersList;
	}

	@Override
	public List<IGroup> getGroups()
	{

		Iterator<com.ibm.form.nitro.datastore.model.IGroup> groups = RootModelImpl.sDataStoreFactory.getGroupData().getGroupsByRoleId(getOrgId(), getAppId(), getId());
		ArrayList<IGroup> groupsList = new ArrayList<IGroup>();
		while (groups.hasNext())
		{
			com.ibm.form.nitro.datastore.model.IGroup group = groups.next();
			GroupImpl groupImpl = new GroupImpl(group, mContainer);
			groupsList.add(groupImpl);
		}
		return groupsList;
	}

	@Override
	public void addUser(IUser pUser)
	{

		// Role-wide membership changes are written immediately and ignore both the auto-commit
		// setting and the dirty flag.
		RootModelImpl.sDataStoreFactory.getUserData().addUserToRole(getOrgId(), pUser.getUserId(), getAppId(), getId());
	}

	@Override
	public void removeUser(IUser pUser)
	{

		RootModelImpl.sDataStoreFactory.getUserData().removeUserFromRole(getOrgId(), pUser.getUserId(), getAppId(), getId());
	}

	@Override
	public void addGroup(IGroup pGroup)
	{

		RootModelImpl.sDataStoreFactory.getGroupData().addGroupToRole(getOrgId(), pGroup.getGroupId(), getAppId(), getId());
	}

	@Override
	public void removeGroup(IGroup pGroup)
	{

		RootModelImpl.sDataStoreFactory.getGroupData().removeGroupFromRole(getOrgId(), pGroup.getGroupId(), getAppId(), getId());
	}

	@Override
	public void save()
	{

		// Flushes pending changes and re-enables auto-commit. For example, setAutoCommit(false),
		// setName, setOpen and then save issue one updateRole carrying both changes, and later
		// setters write immediately again.
		internalUpdate();
		mAutoCommit = true;
	}

	public void addDynamicUser(IUser pUser, IForm pForm, String pRecordId)
	{

		// A dynamic member is tied to one form record: the record-role row carries the app, form,
		// record, user, role and org ids.
		IRecordUserRole role = RootModelImpl.sDataStoreFactory.createRecordUserRole(getAppId(), pForm.getFormId(), pRecordId, pUser.getUserId(), getId(), getOrgId());
		RootModelImpl.sDataStoreFactory.getRecordUserRoleData().createRecordUserRole(role);
	}

	public void addDynamicGroup(IGroup pGroup, IForm pForm, String pRecordId)
	{
		IRecordGroupRole role = RootModelImpl.sDataStoreFactory.createRecordGroupRole(getAppId(), pForm.getFormId(), pRecordId, pGroup.getGroupId(), getId(), getOrgId());
		RootModelImpl.sDataStoreFactory.getRecordGroupRoleData().createRecordGroupRole(role);
	}

	@Override
	public List<IGroup> getDynamicGroups(IForm pForm, String pRecordId)
	{
		List<IGroup> groups = new ArrayList<IGroup>();
		Iterator<com.ibm.form.nitro.datastore.model.IGroup> gi = RootModelImpl.sDataStoreFactory.getGroupData().getDynamicGroups(getOrgId(), getAppId(), pForm.getFormId(), getId(), pRecordId);
		while (gi.hasNext())
		{
			com.ibm.form.nitro.datastore.model.IGroup group = gi.next();
			GroupImpl groupImpl = new GroupImpl(group, mContainer);
			groups.add(groupImpl);
		}
		return groups;
	}

	@Override
	public List<IUser> getDynamicUsers(IForm pForm, String pRecordId)
	{
		List<IUser> users = new ArrayList<IUser>();
		Iterator<com.ibm.form.nitro.datastore.model.IUser> ui = RootModelImpl.sDataStoreFactory.getUserData().getDynamicUsers(getOrgId(), getAppId(), pForm.getFormId(), getId(), pRecordId);
		while (ui.hasNext())
		{
			com.ibm.form.nitro.datastore.model.IUser user = ui.next();
			UserImpl userImpl = new UserImpl(user, mContainer);
			//If the stored email is empty, ask the member manager for the email property explicitly.
	    	if(user.getEmail() == null || "".equals(user.getEmail()))
	    	{
		    	// Unlike getUsers, whatever the member manager returns for email is set on the
		    	// user whenever the external user exists, even a null or blank value.
		    	Set<String> pProperties = new CopyOnWriteArraySet<>();
	    		String prop = mContainer.getMemberManager().getSpecificPropertyId(IExternalMemberType.USER, IExternalMemberProperty.email);
	    		pProperties.add(prop);
	    		IExternalUser extUser = mContainer.getMemberManager().getUserByIdentifier(user.getLoginId(), pProperties);
	    		if(extUser != null)
	    		{
		    		userImpl.setEmail(extUser.getProperty(IExternalMemberProperty.email));
	    		}
	    	}
			users.add(userImpl);
		}
		return users;
	}

	public void removeDynamicUser(IUser pUser, IForm pForm, String pRecordId)
	{

		// Deletion builds a record-role object from the same six ids as addDynamicUser and passes
		// it to the delete call.
		IRecordUserRole role = RootModelImpl.sDataStoreFactory.createRecordUserRole(getAppId(), pForm.getFormId(), pRecordId, pUser.getUserId(), getId(), getOrgId());
		RootModelImpl.sDataStoreFactory.getRecordUserRoleData().deleteRecordUserRole(role);
	}

	public void removeDynamicGroup(IGroup pGroup, IForm pForm, String pRecordId)
	{

		IRecordGroupRole role = RootModelImpl.sDataStoreFactory.createRecordGroupRole(getAppId(), pForm.getFormId(), pRecordId, pGroup.getGroupId(), getId(), getOrgId());
		RootModelImpl.sDataStoreFactory.getRecordGroupRoleData().deleteRecordGroupRole(role);
	}

	@Override
	public int hashCode()
	{
		// The hash uses only the role id, matching equals, which compares ids.
		return Objects.hash(mDbRole.getRoleId());
	}

	@Override
	public boolean equals(Object pObj)
	{
		boolean isEqual = false;
		if (pObj == this)
		{
			isEqual = true;
		}
		// Any IRole with the same id counts as equal, whatever its implementation; an object that
		// is not an IRole is never equal.
		if (pObj instanceof IRole)
		{
			isEqual = ((IRole) pObj).getId().equals(this.getId());
		}
		return isEqual;
	}

}
