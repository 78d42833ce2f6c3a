/*
 * Stands in for a stored application, keeping only the requesting user and the organization and
 * application IDs until a call needs the record's data. On the first such call, internalLoad
 * fetches the record from the datastore factory, wraps it in a DataEntryApplicationImpl bound to
 * the user's container, and keeps it in mDelayedLoad; each data getter and setter then forwards to
 * that wrapper. getUid, getContainer and getDeploySettings answer without loading, so a caller can
 * hold and identify an instance whose record was never read. A missing record shows up only as an
 * IllegalStateException from the first forwarding call.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IApp;
import com.ibm.form.nitro.service.deployer.DeploySettings;
import com.ibm.form.nitro.service.model.IAppPage;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IApplicationAccess;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IEnhancedOrg;
import com.ibm.form.nitro.service.model.IGroup;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IUser;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Application that delays actually loading the real object until a method needing its data is actually called.
 * 
 */
public class DelayedApplication implements IApplication<IApplicationAccess>
{
	/**
	 * Organization ID passed to the datastore lookup; only internalLoad reads it.
	 */
	private String mOrgId;
	/**
	 * Application ID used for the lookup and also returned by getUid, so getUid works before any
	 * load and without one.
	 */
	private String mAppId;
	/**
	 * Stays null until internalLoad succeeds and is never reset afterward, so every later call
	 * works on one shared wrapper instance, including setters followed by save.
	 */
	private IApplication mDelayedLoad = null;
	/**
	 * Supplies the container for getContainer and for the wrapper built in internalLoad.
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
	public DelayedApplication(IUser pUser, String pOrgId, String pAppId)
	{
		// No argument is checked here; a null user or an unknown ID pair shows up only when the
		// first data access runs internalLoad.
		mOrgId = pOrgId;
		mAppId = pAppId;
		mUser = pUser;
	}

	/**
	 * Reads straight from the static datastore factory on RootModelImpl rather than from a
	 * per-container transaction cache. If it throws, mDelayedLoad stays null and the next
	 * forwarding call repeats the lookup.
	 */
	private void internalLoad()
	{
		// Fetch the app from the datastore.
		IApp datastoreApplication = RootModelImpl.sDataStoreFactory.getApplicationData().getApplicationById(mOrgId,
				mAppId);
		// A null result means no application matches the org and app ID pair; the exception
		// carries no message, so callers see only its type.
		if (datastoreApplication == null)
			throw new IllegalStateException(); // If the application being requested doesn't exist.

		// Wrap the datastore application.
		mDelayedLoad = new DataEntryApplicationImpl(datastoreApplication, mUser.getContainer());
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getApplicationAccess()
	 */
	public IApplicationAccess getApplicationAccess()
	{
		// Each forwarding method repeats this check, so whichever method is called first triggers
		// the load, and after a successful load no method loads again.
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getApplicationAccess();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getContainer()
	 */
	public IRootModel getContainer()
	{
		// Answers from the user instead of the loaded record, so it never triggers a load; it
		// returns the same container the wrapper is given.
		return mUser.getContainer();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#getContent()
	 */
	public String getContent()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getContent();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getCreated()
	 */
	public Timestamp getCreated()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getCreated();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getDescription()
	 */
	public String getDescription()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDescription();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#getLabel()
	 */
	public String getLabel()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getLabel();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#getName()
	 */
	public String getName()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getName();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getOrg()
	 */
	public IEnhancedOrg getOrg()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getOrg();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#getStatus()
	 */
	public String getStatus()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getStatus();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getTags()
	 */
	public String getTags()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getTags();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getUid()
	 */
	public String getUid()
	{
		// Returns the constructor's ID without loading, so for an ID with no stored record getUid
		// still succeeds while getName, for example, throws IllegalStateException.
		return mAppId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#getUpdated()
	 */
	public Timestamp getUpdated()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getUpdated();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#getUppercaseName()
	 */
	public String getUppercaseName()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getUppercaseName();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#getSourceVersion()
	 */
	public int getSourceVersion()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getSourceVersion();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#getAppVersion()
	 */
	public int getAppVersion()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getAppVersion();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#save()
	 */
	public void save()
	{
		// If no setter was called first, this loads the record and then saves the freshly loaded,
		// unchanged wrapper.
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.save();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#setAutoCommit(boolean)
	 */
	public void setAutoCommit(boolean pValue)
	{
		// This object has no field for the flag, so setting it forces the load and the flag is
		// held by the wrapper.
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setAutoCommit(pValue);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#setContent(java.lang.String)
	 */
	public void setContent(String pContent)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setContent(pContent);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#setCreated(java.sql.Timestamp)
	 */
	public void setCreated(Timestamp pCreated)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setCreated(pCreated);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#setDescription(java.lang.String)
	 */
	public void setDescription(String pDescription)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setDescription(pDescription);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#setLabel(java.lang.String)
	 */
	public void setLabel(String pLabel)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setLabel(pLabel);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#setName(java.lang.String)
	 */
	public void setName(String pName)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setName(pName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#setOrg(com.ibm.form.nitro.service.model.IEnhancedOrg)
	 */
	public void setOrg(IEnhancedOrg pOrg)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setOrg(pOrg);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#setStatus(java.lang.String)
	 */
	public void setStatus(String pStatus)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setStatus(pStatus);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#setUpdated(java.sql.Timestamp)
	 */
	public void setUpdated(Timestamp pUpdated)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setUpdated(pUpdated);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#setUppercaseName(java.lang.String)
	 */
	public void setUppercaseName(String pUppercaseName)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setUppercaseName(pUppercaseName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.datastore.model.IApp#setSourceVersion(int)
	 */
	public void setSourceVersion(int pVersion)
	{
		if (mDelayedLoad == null)
			internalLoad();
		mDelayedLoad.setSourceVersion(pVersion);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getDeploySettings()
	 */
	public IDeploySettings getDeploySettings()
	{
		// Hands over this lazy object rather than the loaded wrapper, so nothing is loaded here.
		// Any data DeploySettings reads from it goes through the forwarding methods and loads on
		// demand.
		return DeploySettings.fromApplication(this);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getDesignUsers()
	 */
	public Collection<IUser> getDesignUsers()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDesignUsers();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getDesignGroups()
	 */
	public Collection<IGroup> getDesignGroups()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDesignGroups();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getDeployedAppPages()
	 */
	public Collection<IAppPage> getDeployedAppPages()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDeployedAppPages();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getDisplayName()
	 */
	public String getDisplayName()
	{
		// Forwards to getLabel rather than to the wrapper's getDisplayName, so the display name
		// returned here is always the application's label.
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getLabel();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getDeployedDefaultLaunchId()
	 */
	public String getDeployedDefaultLaunchId()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getDeployedDefaultLaunchId();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getCreatedBy()
	 */
	public IUser getCreatedBy()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getCreatedBy();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IApplication#getLastModifiedBy()
	 */
	public IUser getLastModifiedBy()
	{
		if (mDelayedLoad == null)
			internalLoad();
		return mDelayedLoad.getLastModifiedBy();
	}
}
