/*
 * Wraps a datastore app-page record for the service model, reading its fields directly and writing
 * changes back through the datastore factory's app-page data. Each setter first changes the
 * in-memory record and then writes it at once while auto-commit is on. After setAutoCommit(false),
 * several setters can be grouped and written once by save(), which also turns auto-commit back on.
 * Authorization asks the permissions store using the owning application's org and uid plus this
 * page's id.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IPermissionsData;
import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;

public class AppPageImpl implements IAppPage{
	private IApplication mApp;
	private com.ibm.form.nitro.datastore.model.IAppPage mDbAppPage;
	/**
	 * Starts true in the constructor; while false, setters only change the wrapped record and
	 * nothing is written until save().
	 */
	private boolean mAutoCommit;

	/**
	 * Standard constructor.
	 * @param pDbAppPage - DB object
	 * @param pApp - nitro application model object
	 */
	public AppPageImpl(com.ibm.form.nitro.datastore.model.IAppPage pDbAppPage, IApplication pApp){
		mApp = pApp;
		mDbAppPage = pDbAppPage;
		mAutoCommit = true;
	}

	public IApplication getApplication() {
		return mApp;
	}
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#getId()
	@Override
	public String getId() {
		return mDbAppPage.getAppPageId();
	}
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#getAlias()
	@Override
	public String getAlias() {
		return mDbAppPage.getAlias();
	}
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#getLabel()
	@Override
	public String getLabel() {
		return mDbAppPage.getLabel();
	}
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#isUserAuthorized(com.ibm.form.nitro.service.model.IUser)
	@Override
	public boolean isUserAuthorized(IUser pUser) {
		// The permission lookup uses the org that owns the application.
		IPermissionsData permData = RootModelImpl.sDataStoreFactory.getPermissionsData();
		String ownerOrgId = getApplication().getOrg().getOrgId();
		String appUuid = getApplication().getUid();
		// Both pUser and getApplication() must be non-null, since each is dereferenced before the
		// permissions store is queried.
		return permData.isAppPageViewable(ownerOrgId, pUser.getUserId(), appUuid, getId());
	}
	
	@Override
	public void setAutoCommit(boolean pAutoCommit) {
		mAutoCommit = pAutoCommit;
	}
	
	@Override
	public void save() {
		// Writes the record even if auto-commit is already on. For example, setAutoCommit(false),
		// setAlias, setLabel, save() gives one update instead of two, and later setters write
		// immediately again.
		RootModelImpl.sDataStoreFactory.getAppPageData().updateAppPage(mDbAppPage);
		mAutoCommit = true;
	}
	
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#setAlias(java.lang.String)
	@Override
	public void setAlias(String pAlias) {
		mDbAppPage.setAlias(pAlias);
		// With auto-commit off, the new alias lives only in mDbAppPage until save() or a later
		// auto-committed setter writes the whole record.
		if (mAutoCommit) RootModelImpl.sDataStoreFactory.getAppPageData().updateAppPage(mDbAppPage);
	}
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#setLabel(java.lang.String)
	@Override
	public void setLabel(String pLabel) {
		mDbAppPage.setLabel(pLabel);
		if (mAutoCommit) RootModelImpl.sDataStoreFactory.getAppPageData().updateAppPage(mDbAppPage);
	}
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#setOrder(int)
	@Override
	public void setOrder(int pOrder) {
		mDbAppPage.setOrder(pOrder);
		if (mAutoCommit) RootModelImpl.sDataStoreFactory.getAppPageData().updateAppPage(mDbAppPage);
	}
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#isDefault()
	@Override
	public boolean isDefault() {
		// Reads the wrapped record, so it reflects setDefault even when that change has not been
		// written yet.
		return mDbAppPage.getIsDefault();
	}
	// (non-Javadoc)
	// @see com.ibm.form.nitro.service.model.IAppPage#setDefault(boolean)
	@Override
	public void setDefault(boolean pIsDefault) {
		mDbAppPage.setIsDefault(pIsDefault);
		if (mAutoCommit) RootModelImpl.sDataStoreFactory.getAppPageData().updateAppPage(mDbAppPage);
	}
	
}
