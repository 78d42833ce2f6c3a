/*
 * Defers loading a data-entry application until a call needs its stored data, and hands out form
 * objects that are lazy as well. internalLoad reads the record from the transaction cache of the
 * user's container rather than from the datastore factory, wraps it in a DataEntryApplicationImpl,
 * and keeps it in mDelayedLoad for all later forwarding. getUid, getContainer, getForm and
 * getFormByName never load. The DelayedForm objects they return call back only getUid and
 * getContainer, so resolving a form by ID or name does not require this application's record to be
 * read. Unlike DelayedApplication, getDeploySettings here loads and forwards.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.IDataEntryAppDeployedInfo;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplicationAccess;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

/**
 * Data entry application that delays actually loading the real object until a method needing its data is actually
 * called.
 * 
 */
public class DelayedDataEntryApplication implements IDataEntryApplication
{
	/**
	 * Organization ID passed to the transaction cache lookup; nothing else reads it.
	 */
	private String mOrgId;
	/**
	 * Application ID used for the lookup and returned by getUid; through getUid, DelayedForm also
	 * uses it as the application key for its own lookups.
	 */
	private String mAppId;
	/**
	 * Null until internalLoad succeeds, then kept for the life of the object, so setters, add and
	 * remove calls, and save all act on the same wrapper instance.
	 */
	private IDataEntryApplication mDelayedLoad = null;
	/**
	 * Source of the container used for the cache lookup, for the wrapper and for getContainer.
	 */
	private IUser mUser;

	/**
	 * @param pUser
	 *            User that has nesting to the application being requested
	 * @param pOrgId
	 *            ID of the organization that contains this application
	 * @param pAppId
	 *            ID of the Application being requested
	 */
	public DelayedDataEntryApplication(IUser pUser, String pOrgId, String pAppId)
	{
		// No argument is checked here; a null user or an unknown ID pair shows up only when the
		// first data access runs internalLoad.
		mOrgId = pOrgId;
		mAppId = pAppId;
		mUser = pUser;
	}

	/**
	 * A failed load leaves mDelayedLoad null, so any later forwarding call repeats the lookup
	 * rather than remembering the miss.
	 */
	private void internalLoad()
	{
		// Fetch the app from the transaction cache.
		IRootModel RootModel = mUser.getContainer();
		// The cast requires the user's container to be a RootModelImpl; any other IRootModel
		// implementation makes this throw ClassCastException at the first data access, not at
		// construction. The same container object is then passed to the wrapper.
		IApp datastoreApplication = ((RootModelImpl)RootModel).getTransactionCache().getApplicationById(mOrgId,
				mAppId);
		// Null means the transaction cache has no application for this org and app ID; the
		// exception carries no message.
		if (datastoreApplication == null)
			throw new IllegalStateException(); // If the application being requested doesn't exist.

		// Wrap the datastore application.
		mDelayedLoad = new DataEntryApplicationImpl(datastoreApplication, RootModel);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#addDeployedForm(com.ibm.form.nitro.service.model.IForm, java.lang.String)
	 */
	public IForm addDeployedForm(IForm pAfterForm, String pFormId)
	{
		// Both arguments are passed on unchanged; a missing application record surfaces here as
		// IllegalStateException before any form is added.
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.addDeployedForm(pAfterForm, pFormId);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getApplicationAccess()
	 */
	public IDataEntryApplicationAccess getApplicationAccess()
	{
		// Every forwarding method starts with this null check, so whichever method is called first
		// triggers the single load.
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getApplicationAccess();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getContainer()
	 */
	public IRootModel getContainer()
	{
		// Taken from the user, not the record, so it never loads; DelayedForm relies on this when
		// it resolves a form by name or builds its FormImpl.
		return mUser.getContainer();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getContent()
	 */
	public String getContent()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getContent();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getCreated()
	 */
	public Timestamp getCreated()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getCreated();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDeployedForms()
	 */
	public List<IForm> getDeployedForms()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDeployedForms();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDeployedInfo()
	 */
	public IDataEntryAppDeployedInfo getDeployedInfo()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDeployedInfo();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDescription()
	 */
	public String getDescription()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDescription();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getForm(java.lang.String)
	 */
	public IForm getForm(String pFormId)
	{
		// Returns at once with the ID set and the name null. DelayedForm later resolves it through
		// the datastore factory, using getUid as the application key. A form that does not exist
		// is detected only when that form first needs its data.
		return new DelayedForm(this, pFormId, null);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getFormByName(java.lang.String)
	 */
	public IForm getFormByName(String pFormName)
	{
		// With the name set and the ID null, DelayedForm resolves the form by alias through the
		// transaction cache. For example, getFormByName("intake").getAlias() returns "intake"
		// without any lookup at all.
		return new DelayedForm(this, null, pFormName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getLabel()
	 */
	public String getLabel()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getLabel();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getName()
	 */
	public String getName()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getName();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getOrg()
	 */
	public IEnhancedOrg getOrg()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getOrg();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getStatus()
	 */
	public String getStatus()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getStatus();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getTags()
	 */
	public String getTags()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getTags();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getUid()
	 */
	public String getUid()
	{
		// Answers without loading, so DelayedForm lookups, and callers that need only the ID,
		// never read the application record.
		return mAppId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getUpdated()
	 */
	public Timestamp getUpdated()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getUpdated();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getUppercaseName()
	 */
	public String getUppercaseName()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getUppercaseName();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getSourceVersion()
	 */
	public int getSourceVersion()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getSourceVersion();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getAppVersion()
	 */
	public int getAppVersion()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getAppVersion();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#removeDeployedForm(com.ibm.form.nitro.service.model.IForm)
	 */
	public void removeDeployedForm(IForm pForm)
	{
		// Loads before removing, so on an application with no stored record this throws
		// IllegalStateException instead of doing nothing.
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.removeDeployedForm(pForm);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#save()
	 */
	public void save()
	{
		// Loads first if needed, so save on an untouched object writes back the record as it was
		// just read.
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.save();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setAutoCommit(boolean)
	 */
	public void setAutoCommit(boolean pValue)
	{
		// This object has no field for the flag, so setting it forces the load and the flag is
		// kept by the wrapper.
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setAutoCommit(pValue);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setContent(java.lang.String)
	 */
	public void setContent(String pContent)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setContent(pContent);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setCreated(java.sql.Timestamp)
	 */
	public void setCreated(Timestamp pCreated)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setCreated(pCreated);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setDescription(java.lang.String)
	 */
	public void setDescription(String pDescription)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setDescription(pDescription);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setLabel(java.lang.String)
	 */
	public void setLabel(String pLabel)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setLabel(pLabel);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setName(java.lang.String)
	 */
	public void setName(String pName)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setName(pName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setOrg(com.ibm.form.nitro.service.model.IEnhancedOrg)
	 */
	public void setOrg(IEnhancedOrg pOrg)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setOrg(pOrg);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setStatus(java.lang.String)
	 */
	public void setStatus(String pStatus)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setStatus(pStatus);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setUpdated(java.sql.Timestamp)
	 */
	public void setUpdated(Timestamp pUpdated)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setUpdated(pUpdated);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setUppercaseName(java.lang.String)
	 */
	public void setUppercaseName(String pUppercaseName)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setUppercaseName(pUppercaseName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#setSourceVersion(int)
	 */
	public void setSourceVersion(int pVersion)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setSourceVersion(pVersion);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDeploySettings()
	 */
	public IDeploySettings getDeploySettings()
	{
		// Loads and forwards to the wrapper, unlike DelayedApplication, which builds the settings
		// from the lazy object itself.
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDeploySettings();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#isExposeRead()
	 */
	public boolean isExposeRead()
	{
		// The three isExpose methods all read the loaded record, so any one of them can be the
		// call that triggers the load.
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.isExposeRead();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#isExposeServicesDataAvailable()
	 */
	public boolean isExposeServicesDataAvailable()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.isExposeServicesDataAvailable();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#isExposeWrite()
	 */
	public boolean isExposeWrite()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.isExposeWrite();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDesignUsers()
	 */
	public Collection<IUser> getDesignUsers()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDesignUsers();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDesignGroups()
	 */
	public Collection<IGroup> getDesignGroups()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDesignGroups();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDeployedAppPages()
	 */
	public Collection<IAppPage> getDeployedAppPages()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDeployedAppPages();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDisplayName()
	 */
	public String getDisplayName()
	{
		if (mDelayedLoad == null)
			internalLoad();
		// Answers with the wrapper's label rather than forwarding getDisplayName, so the display
		// name and getLabel always match here.
		return mDelayedLoad.getLabel();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getDeployedDefaultLaunchId()
	 */
	public String getDeployedDefaultLaunchId()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDeployedDefaultLaunchId();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#addDeployedAppPage(java.lang.String, java.lang.String, java.lang.String, int)
	 */
	public IAppPage addDeployedAppPage(String pAppPageUid, String pAlias, String pLabel, int pOrder)
	{
		if (mDelayedLoad == null)
			internalLoad();
		// The UID, alias, label and order reach the wrapper unchanged; this method adds no checks
		// of its own.
		return mDelayedLoad.addDeployedAppPage(pAppPageUid, pAlias, pLabel, pOrder);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#removeDeployedAppPage(com.ibm.form.nitro.service.model.IAppPage)
	 */
	public void removeDeployedAppPage(IAppPage pDeployedAppPage)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.removeDeployedAppPage(pDeployedAppPage);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getCreatedBy()
	 */
	public IUser getCreatedBy()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getCreatedBy();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IDataEntryApplication#getLastModifiedBy()
	 */
	public IUser getLastModifiedBy()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getLastModifiedBy();
	}
}
