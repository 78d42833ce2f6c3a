/*
 * Wraps a data-store form record and exposes its fields, its stages and a permission check.
 * Setters change the record and, while mAutoCommit is true, write it back through the form data
 * store at once. Calling setAutoCommit(false) lets several setters share one write, which happens
 * at save. The stage methods find, list, create and delete stage records by org, application and
 * form, and wrap each in a StageImpl that shares this form and its container. isUserAuthorized
 * first decides whether the application is inside its deploy window, then asks the permissions
 * data store whether any stage of the form grants the requested permission.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IPermissionsData;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Form model
 */
public class FormImpl implements IForm
{

  private com.ibm.form.nitro.datastore.model.IForm mDbForm;

  private IRootModel mContainer;

  private IApplication mApp;

  /**
   * Starts true; when it is false, setter changes stay in memory until save is called.
   */
  private boolean mAutoCommit;

  /**
   * Constructor
   * 
   * @param pDbForm
   * @param pContainer
   * @param pApp
   */
  public FormImpl(com.ibm.form.nitro.datastore.model.IForm pDbForm, IRootModel pContainer, IApplication pApp)
  {
    mDbForm = pDbForm;
    mContainer = pContainer;
    mApp = pApp;
    mAutoCommit = true;
  }
  
  @Override
  public String getAlias() 
  {
    return mDbForm.getAlias();
  }

  @Override
  public void setAutoCommit(boolean pValue)
  {
    mAutoCommit = pValue;
  }

  @Override
  public void save()
  {
    RootModelImpl.sDataStoreFactory.getFormData().updateForm(mDbForm);
    // save turns auto-commit back on, so setters called later are written at once again without
    // another save.
    mAutoCommit = true;
  }

  @Override
  public IApplication getApplication()
  {
    return mApp;
  }

  @Override
  public IRootModel getContainer()
  {
    return mContainer;
  }

  @Override
  public String getFormId()
  {
    return mDbForm.getFormId();
  }

  @Override
  public String getLabel()
  {
    return mDbForm.getLabel();
  }

  @Override
  public boolean isDefault()
  {
    return mDbForm.getIsDefault();
  }

  @Override
  public void setAlias(String pAlias) 
  {
    mDbForm.setAlias(pAlias);
    if (mAutoCommit)
    {
      RootModelImpl.sDataStoreFactory.getFormData().updateForm(mDbForm);
    }
  }
  
  @Override
  public void setDefault(boolean pValue)
  {
    mDbForm.setIsDefault(pValue);
    if (mAutoCommit)
    {
      RootModelImpl.sDataStoreFactory.getFormData().updateForm(mDbForm);
    }
  }

  @Override
  public void setLabel(String pValue)
  {
    mDbForm.setLabel(pValue);
    if (mAutoCommit)
    {
      RootModelImpl.sDataStoreFactory.getFormData().updateForm(mDbForm);
    }
  }

  /**
   * Remove
   */
  public void remove()
  {
    RootModelImpl.sDataStoreFactory.getFormData().deleteForm(mDbForm);
  }

  @Override
  public IStage getStageByName(String pStageName)
  {
    // Returns null when no stage of this form has that name; a match becomes a new StageImpl on
    // each call.
    com.ibm.form.nitro.datastore.model.IStage stage = RootModelImpl.sDataStoreFactory.getStageData().getStageByName(mApp.getOrg().getOrgId(), mDbForm.getAppId(), mDbForm.getFormId(), pStageName);
    if (stage == null)
    {
      return null;
    }
    return new StageImpl(this, mContainer, stage);
  }

  @Override
  public List<IStage> getStages()
  {
    List<IStage> stages = new ArrayList<IStage>();
    // Each stored stage of this form is wrapped in a new StageImpl. A form with no stages yields
    // an empty list, not null.
    Iterator<com.ibm.form.nitro.datastore.model.IStage> dbStages = RootModelImpl.sDataStoreFactory.getStageData().getStagesByFormId(mApp.getOrg().getOrgId(), mApp.getUid(), mDbForm.getFormId());
    while (dbStages.hasNext())
    {
      stages.add(new StageImpl(this, mContainer, dbStages.next()));
    }

    return stages;
  }

  @Override
  public IStage addStage(String pStageId, String pStageName, boolean pStart, boolean pRO) 
  {
    // The factory only builds the record; createStage then stores it. The returned StageImpl wraps
    // that stored record.
    com.ibm.form.nitro.datastore.model.IStage stage = RootModelImpl.sDataStoreFactory.createStage(mApp.getOrg().getOrgId(), mDbForm.getAppId(), mDbForm.getFormId(), pStageId, pStart, pRO, pStageName);

    RootModelImpl.sDataStoreFactory.getStageData().createStage(stage);
    return new StageImpl(this, mContainer, stage);
  }

  @Override
  public void removeStage(IStage pStage)
  {
    // Deletes by stage id alone, so only pStage's id matters here.
    RootModelImpl.sDataStoreFactory.getStageData().deleteStageById(mApp.getOrg().getOrgId(), mDbForm.getAppId(), mDbForm.getFormId(), pStage.getStageId());
  }

  @Override
  public boolean isUserAuthorized(IUser pUser, String pInviteCode, IPermission pPermission, String pRecordedInviteCode, IUser pRecordOwner, String pRecordId, boolean pAutoAcceptInvitedUserCheck,
      boolean pAutoAcceptInstanceCreatorCheck)
  {

    String formId = getFormId();
    // The org that owns this form's application.
    String orgId = mApp.getOrg().getOrgId();
    String appId = getApplication().getUid();

    IPermissionsData permissionsData = RootModelImpl.sDataStoreFactory.getPermissionsData();
    Boolean result;
    // True when an invite code is present and either auto-accept is on or it equals the recorded
    // code. For example, "abc" against a recorded "abc" passes even without auto-accept, while a
    // null invite code always fails.
    boolean inviteUserValid = ((pAutoAcceptInvitedUserCheck && pInviteCode != null) || (pInviteCode != null && pRecordedInviteCode != null && pInviteCode.equals(pRecordedInviteCode)));
    // True under auto-accept, or when the record owner's user id equals the caller's; a null owner
    // without auto-accept fails.
    boolean instanceCreatorValid = (pAutoAcceptInstanceCreatorCheck || (pRecordOwner != null && pRecordOwner.getUserId().equals(pUser.getUserId())));

    boolean isActive = true;
    IDeploySettings settings = mApp.getDeploySettings();

    // The form is active only if the application is deployed and now falls between the start and
    // stop dates. A null date leaves that end open, so a start date of tomorrow makes a deployed
    // form inactive.
    if (settings.isDeployed())
    {
      Date now = new Date();
      Date startDate = settings.getStartDate();
      Date stopDate = settings.getStopDate();
      if (startDate != null && startDate.after(now))
      {
        isActive = false;
      }
      if (stopDate != null && stopDate.before(now))
      {
        isActive = false;
      }

    }
    else
    {
      isActive = false;
    }

    String userName = pUser.getUserId();
    if (isActive)
    {
      // When active, each permission maps to an "any stage" check, and READ and LIST share the
      // readable check.
      switch (pPermission)
      {
      case CREATE:
        result = permissionsData.isAnyStageCreateable(orgId, appId, formId, userName, instanceCreatorValid, inviteUserValid, pRecordId);
        break;
      case READ:
      case LIST:
        result = permissionsData.isAnyStageReadable(orgId, appId, formId, userName, instanceCreatorValid, inviteUserValid, pRecordId);
        break;
      case UPDATE:
        result = permissionsData.isAnyStageUpdateable(orgId, appId, formId, userName, instanceCreatorValid, inviteUserValid, pRecordId);
        break;
      case DELETE:
        result = permissionsData.isAnyStageDeleteable(orgId, appId, formId, userName, instanceCreatorValid, inviteUserValid, pRecordId);
        break;
      default:
        result = Boolean.FALSE;

      }
    }
    else
    {
      // When inactive, CREATE is always refused and READ or LIST still use the normal readable
      // check. UPDATE and DELETE pass only through the app-owner checks, which take the user name
      // alone.
      switch (pPermission)
      {
      case CREATE:
        result = Boolean.FALSE;
        break;
      case READ:
      case LIST:
        result = permissionsData.isAnyStageReadable(orgId, appId, formId, userName, instanceCreatorValid, inviteUserValid, pRecordId);
        break;
      case UPDATE:
        result = permissionsData.isAnyStageAppOwnerUpdateable(orgId, appId, formId, userName);
        break;
      case DELETE:
        result = permissionsData.isAnyStageAppOwnerDeleteable(orgId, appId, formId, userName);
        break;
      default:
        result = Boolean.FALSE;

      }
    }

    // result is a Boolean, so a null answer from the data store counts as a refusal.
    if (Boolean.TRUE.equals(result))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public int getFormOrder()
  {
    return mDbForm.getFormOrder();
  }

  @Override
  public void setFormOrder(int pValue)
  {
    mDbForm.setFormOrder(pValue);
    if (mAutoCommit)
    {
      // Like the other setters, this persists at once only while auto-commit is on.
      RootModelImpl.sDataStoreFactory.getFormData().updateForm(mDbForm);
    }
  }

}
