/*
 * Lazily resolves a form under a data-entry application, by form ID or by alias, and delays
 * building the real FormImpl until a call needs stored form data. internalLoad prefers the ID,
 * reading through the datastore factory, and otherwise uses the name, reading through the
 * application container's transaction cache; both lookups are keyed by the application's getUid.
 * The result is kept in mDelayedForm. getAlias and getFormId answer from the constructor values
 * when those are set, and getStageByName hands out a DelayedStage without loading.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;

import java.util.List;

/**
 * Form that delays loading its datastore data until a method needing it is called.
 * 
 */
public class DelayedForm implements IForm
{
	private String mFormId;
	private String mFormName;
	/**
	 * Null until internalLoad succeeds and never cleared, so all later calls share one FormImpl.
	 */
	private IForm mDelayedForm;
	/**
	 * During lookup only getUid and getContainer are called on it; it must also be an
	 * IApplication, because internalLoad and getApplication cast it.
	 */
	private IDataEntryApplication mApplication;

	/**
	 * @param pApplication
	 *            Application this form resides under
	 * @param pFormId
	 *            ID of the a form or null to look it up by formname
	 * @param pFormName
	 *            name of the form to look up
	 */
	public DelayedForm(IDataEntryApplication pApplication, String pFormId, String pFormName)
	{
		mFormId = pFormId;
		// getForm in DelayedDataEntryApplication passes an ID with a null name, and getFormByName
		// passes a null ID with a name.
		mFormName = pFormName;
		mApplication = pApplication;
	}

	private void internalLoad()
	{
		com.ibm.form.nitro.datastore.model.IForm datastoreForm;
		// An ID wins over a name when both are given, so a name passed alongside an ID is used
		// only by getAlias, not for the lookup.
		if (mFormId != null)
			datastoreForm = RootModelImpl.sDataStoreFactory.getFormData().getForm(mApplication.getUid(), mFormId);
		else
		{
			// With both the ID and the name null there is no way to find the form, so the first
			// data access throws.
			if (mFormName != null)
				datastoreForm = ((RootModelImpl) mApplication.getContainer()).getTransactionCache().getFormByAlias(mApplication.getUid(), mFormName);
			else
				throw new IllegalStateException();
		}
		if (datastoreForm == null)
			throw new IllegalStateException();
		// The cast throws ClassCastException if the application passed in is not also an
		// IApplication.
		mDelayedForm = new FormImpl(datastoreForm, mApplication.getContainer(), (IApplication) mApplication);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#getAlias()
	 */
	public String getAlias()
	{
		// When a name was given, the alias is that name and no lookup happens; with only an ID,
		// the alias comes from the loaded form.
		if (mFormName != null)
			return mFormName;
		if (mDelayedForm == null)
			internalLoad();
		return mDelayedForm.getAlias();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#getApplication()
	 */
	public IApplication getApplication()
	{
		return (IApplication) mApplication;
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#getContainer()
	 */
	public IRootModel getContainer()
	{
		return mApplication.getContainer();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#getFormId()
	 */
	public String getFormId()
	{
		// Mirrors getAlias: a known ID is returned directly, and a form known only by name loads
		// to learn its ID.
		if (mFormId != null)
			return mFormId;
		if (mDelayedForm == null)
			internalLoad();
		return mDelayedForm.getFormId();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#getLabel()
	 */
	public String getLabel()
	{
		if (mDelayedForm == null)
			internalLoad();
		return mDelayedForm.getLabel();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#getStageByName(java.lang.String)
	 */
	public IStage getStageByName(String pStageName)
	{
		// Returns without loading this form, so a stage name that does not exist is not detected
		// here.
		return new DelayedStage(this, pStageName);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#getStages()
	 */
	public List<IStage> getStages()
	{
		if (mDelayedForm == null)
			internalLoad();
		return mDelayedForm.getStages();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#addStage(java.lang.String, java.lang.String, boolean, boolean)
	 */
	public IStage addStage(String pStageId, String pStageName, boolean pStart, boolean pRO)
	{
		if (mDelayedForm == null)
			internalLoad();
		return mDelayedForm.addStage(pStageId, pStageName, pStart, pRO);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#removeStage(com.ibm.form.nitro.service.model.IStage)
	 */
	public void removeStage(IStage pStage)
	{
		if (mDelayedForm == null)
			internalLoad();
		mDelayedForm.removeStage(pStage);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#isDefault()
	 */
	public boolean isDefault()
	{
		if (mDelayedForm == null)
			internalLoad();
		return mDelayedForm.isDefault();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#save()
	 */
	public void save()
	{
		if (mDelayedForm == null)
			internalLoad();
		mDelayedForm.save();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#setAlias(java.lang.String)
	 */
	public void setAlias(String pAlias)
	{
		if (mDelayedForm == null)
			internalLoad();
		mDelayedForm.setAlias(pAlias);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#setAutoCommit(boolean)
	 */
	public void setAutoCommit(boolean pValue)
	{
		if (mDelayedForm == null)
			internalLoad();
		mDelayedForm.setAutoCommit(pValue);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#setDefault(boolean)
	 */
	public void setDefault(boolean pValue)
	{
		if (mDelayedForm == null)
			internalLoad();
		mDelayedForm.setDefault(pValue);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#setLabel(java.lang.String)
	 */
	public void setLabel(String pValue)
	{
		if (mDelayedForm == null)
			internalLoad();
		mDelayedForm.setLabel(pValue);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#isUserAuthorized(com.ibm.form.nitro.service.model.IUser, java.lang.String, com.ibm.form.nitro.service.model.IPermission, java.lang.String, com.ibm.form.nitro.service.model.IUser, java.lang.String, boolean, boolean)
	 */
	public boolean isUserAuthorized(IUser pUser, String pInviteCode, IPermission pPermission, String pRecordedInviteCode, IUser pRecordOwner,
			String pRecordId, boolean pAutoAcceptInvitedUserCheck, boolean pAutoAcceptInstanceCreatorCheck)
	{
		// The check runs entirely on the loaded form, with all eight arguments passed through
		// unchanged.
		if (mDelayedForm == null)
			internalLoad();
		return mDelayedForm.isUserAuthorized(pUser, pInviteCode, pPermission, pRecordedInviteCode, pRecordOwner, pRecordId, pAutoAcceptInvitedUserCheck,
				pAutoAcceptInstanceCreatorCheck);
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#getFormOrder()
	 */
	public int getFormOrder()
	{
		if (mDelayedForm == null)
			internalLoad();
		return mDelayedForm.getFormOrder();
	}

	/* (non-Javadoc)
	 * @see com.ibm.form.nitro.service.model.IForm#setFormOrder(int)
	 */
	public void setFormOrder(int pValue)
	{
		if (mDelayedForm == null)
			internalLoad();
		mDelayedForm.setFormOrder(pValue);
	}
}
