/*
 * Abstract base for service-level applications that wraps a datastore app record and exposes its
 * fields, while resolving the related org, design users, design groups and deploy settings through
 * the shared datastore factory and the root model container. Setters change the wrapped record
 * and, while auto-commit is on, persist it at once through internalUpdate. setAutoCommit(false)
 * defers those writes until save(), which persists the record and turns auto-commit back on.
 * Design users and groups are gathered into HashSets and handed back through a Transformer that
 * wraps each record as a UserImpl or GroupImpl bound to the container.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.datastore.model.IGroupData;
import com.ibm.form.nitro.datastore.model.IRole;
import com.ibm.form.nitro.service.deployer.DeploySettings;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationAccess;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.freedom.common.utils.TransformingCollection;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Transformer;

public abstract class ApplicationImpl<TApplicationAccess extends IApplicationAccess>
		implements IApplication<TApplicationAccess> {

	protected IApp mDbApp;
	/**
	 * True from construction; save() resets it to true, so a deferred batch needs a fresh
	 * setAutoCommit(false) each time.
	 */
	protected boolean mAutoCommit;
	protected TApplicationAccess mAppAccess;
	protected IRootModel mContainer;
	
	protected ApplicationImpl(IApp pDbApp, IRootModel pContainer){
		mDbApp = pDbApp;
		mContainer = pContainer;
		mAutoCommit = true;
	}
	
	@Override
	public IRootModel getContainer() {
		return mContainer;
	}
	@Override
	public void setAutoCommit(boolean pValue) {
		mAutoCommit = pValue;		
	}
	
	/**
	 * Single write path shared by save() and every setter; it always sends the whole record, not
	 * just the field that changed.
	 */
	private void internalUpdate(){
		RootModelImpl.sDataStoreFactory.getApplicationData().updateApplication(mDbApp);
	}
	
	@Override
	public void save() {
		internalUpdate();
		mAutoCommit = true;
	}
	
	@Override
	public String getContent() {
		return mDbApp.getContent();
	}
	@Override
	public Timestamp getCreated() {
		return mDbApp.getCreated();
	}
	@Override
	public String getDescription() {
		return mDbApp.getDescription();
	}
	@Override
	public String getLabel() {
		return mDbApp.getLabel();
	}
	@Override
	public String getName() {
		return mDbApp.getName();
	}
	/**
	 * Resolved on each call from the org id stored on the record, so after setOrg the new org is
	 * returned even if the record has not been written yet.
	 */
	@Override
	public IEnhancedOrg getOrg() {
		//Get the details of the owner of the app
		return mContainer.getUserModel().getOrg(this.mDbApp.getOrgId());
	}
	@Override
	public String getStatus() {
		return mDbApp.getStatus();
	}
	@Override
	public String getTags() {
		return mDbApp.getTags();
	}
	@Override
	public String getUid() {
		return mDbApp.getUuid();
	}
	@Override
	public Timestamp getUpdated() {
		return mDbApp.getUpdated();
	}
	@Override
	public String getUppercaseName() {
		return mDbApp.getUppercaseName();
	}
	@Override
	public void setContent(String pContent) {
		mDbApp.setContent(pContent);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setCreated(Timestamp pCreated) {
		mDbApp.setCreated(pCreated);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setDescription(String pDescription) {
		mDbApp.setDescription(pDescription);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setLabel(String pLabel) {
		mDbApp.setLabel(pLabel);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setName(String pName) {
		mDbApp.setName(pName);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setOrg(IEnhancedOrg pOrg) {
		// Only the org id is kept on the record, and pOrg must be non-null.
		mDbApp.setOrgId(pOrg.getOrgId());
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setStatus(String pStatus) {
		mDbApp.setStatus(pStatus);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setUpdated(Timestamp pUpdated) {
		mDbApp.setUpdated(pUpdated);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setUppercaseName(String pUppercaseName) {
		mDbApp.setUppercaseName(pUppercaseName);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public void setSourceVersion(int pVersion){
		mDbApp.setSourceVersion(pVersion);
		if (mAutoCommit) internalUpdate();
	}
	@Override
	public int getSourceVersion(){
		return mDbApp.getSourceVersion();
	}
	@Override
	public int getAppVersion(){
		return mDbApp.getAppVersion();
	}
	
	/**
	 * Gets the deploy settings.
	 * 
	 * @return the deploy settings
	 */
	@Override
	public IDeploySettings getDeploySettings() {
		// Builds new settings from this application on every call instead of caching them.
		return DeploySettings.fromApplication(this);
	}
	
	/**
	 * Gets the design users.
	 *
	 * @return the design users
	 */
	@Override
	public Collection<IUser> getDesignUsers() {
		// Copying into a HashSet removes users the datastore returns more than once, judged by the
		// record type's equals and hashCode.
		Collection<com.ibm.form.nitro.datastore.model.IUser> designUsers = new HashSet<com.ibm.form.nitro.datastore.model.IUser>(
				RootModelImpl.sDataStoreFactory.getUserData()
						.getDesignUsersByAppId(this.mDbApp.getOrgId(),
								this.mDbApp.getUuid()));
		// The transformer casts each element back to the datastore user type, so the set must hold
		// only those records.
		return TransformingCollection.decorate(designUsers, new Transformer() {
			public Object transform(Object pInput) {
				com.ibm.form.nitro.datastore.model.IUser user = (com.ibm.form.nitro.datastore.model.IUser) pInput;
				return new UserImpl(user,
						ApplicationImpl.this.mContainer);
			}
		}, null);
	}
	
	/**
	 * Gets the design groups.
	 * 
	 * @return the design groups
	 */
	@Override
	public Collection<IGroup> getDesignGroups() {
		// Groups are reached indirectly: first the app's design roles, then the groups attached to
		// each role.
		Iterator<IRole> designRoleIter = RootModelImpl.sDataStoreFactory
				.getRoleData().getDesignRolesByApp(this.mDbApp.getOrgId(),
						this.mDbApp.getUuid());
		Collection<com.ibm.form.nitro.datastore.model.IGroup> designGroups = new HashSet<com.ibm.form.nitro.datastore.model.IGroup>();
		IGroupData groupData = RootModelImpl.sDataStoreFactory.getGroupData();
		List<com.ibm.form.nitro.datastore.model.IGroup> roleGroups = null;
		// Runs the group query once per design role, so with three design roles there are three
		// group lookups.
		while (designRoleIter.hasNext()) {
			roleGroups = IteratorUtils
					.toList(groupData.getGroupsByRoleId(this.mDbApp.getOrgId(),
							this.mDbApp.getUuid(), designRoleIter.next()
									.getRoleId()));
			// A group linked to two design roles is added once, because the target is a set.
			designGroups.addAll(roleGroups);
		}

		return TransformingCollection.decorate(designGroups, new Transformer() {
			public Object transform(Object pInput) {
				com.ibm.form.nitro.datastore.model.IGroup group = (com.ibm.form.nitro.datastore.model.IGroup) pInput;
				// Each datastore group is wrapped with the same root container the application
				// holds.
				return new GroupImpl(group, ApplicationImpl.this.mContainer);
			}
		}, null);
	}

	@Override
	public String getDisplayName() {
		// Same value as getLabel().
		return this.mDbApp.getLabel();
	}

	@Override
	public IUser getCreatedBy() {
		// Stays null when the record has no creator, so callers must handle a null user.
		IUser returnUser = null;
		com.ibm.form.nitro.datastore.model.IUser user = this.mDbApp.getCreatedBy();
		if(user != null) {
			returnUser = new UserImpl(user, this.mContainer);
		}
		return returnUser;
	}
	
	@Override
	public IUser getLastModifiedBy() {
		// Likewise null when no last modifier is recorded.
		IUser returnUser = null;
		com.ibm.form.nitro.datastore.model.IUser user = this.mDbApp.getLastModifiedBy();
		if(user != null) {
			returnUser = new UserImpl(user, this.mContainer);
		}
		return returnUser;
	}


}
