/*
 * Stands in for one stage of a form, known at first only by its name, and puts off the data-store
 * lookup until a method needs the real stage. Each forwarding method checks mDelayedStage, calls
 * internalLoad on first use, and then passes the call to the StageImpl built from the stored
 * record. getStageName, getForm and getContainer answer from the constructor's fields without
 * loading anything.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;

public class DelayedStage implements IStage
{

  /**
   * Supplies the org id, application uid and form id for the lookup, and is also handed to the
   * StageImpl that gets built.
   */
  private IForm mForm;

  /**
   * Null until internalLoad finds a stored stage; after that, every forwarding call uses this
   * object.
   */
  private IStage mDelayedStage;

  private String mStageName;

  /**
   * Constructor
   * 
   * @param pForm
   *          The form this stage belongs to
   * @param pStageName
   *          The name of the stage
   */
  public DelayedStage(IForm pForm, String pStageName)
  {
    mForm = pForm;
    mStageName = pStageName;
  }

  /**
   * Looks up the stage record by org, application, form and stage name. When the store has no such
   * stage, the field stays null and the next forwarding call runs the lookup again.
   */
  private void internalLoad()
  {
    com.ibm.form.nitro.datastore.model.IStage stage = RootModelImpl.sDataStoreFactory.getStageData().getStageByName(mForm.getApplication().getOrg().getOrgId(),
        mForm.getApplication().getUid(), mForm.getFormId(), mStageName);
    if (stage != null)
    {
      mDelayedStage = new StageImpl(mForm, mForm.getContainer(), stage);
    }
  }

  @Override
  public String getStageId()
  {
    if (mDelayedStage == null)
    {
      internalLoad();
    }
    return mDelayedStage.getStageId();
  }

  @Override
  public void clearPermissions(IRole role)
  {
    if (mDelayedStage == null)
    {
      internalLoad();
    }
    mDelayedStage.clearPermissions(role);
  }

  @Override
  public void setPermissions(IRole role, IPermission... permissions)
  {
    if (mDelayedStage == null)
    {
      internalLoad();
    }
    mDelayedStage.setPermissions(role, permissions);
  }

  public IRootModel getContainer()
  {
    return mForm.getContainer();
  }

  public IForm getForm()
  {
    return mForm;
  }

  @Override
  public boolean isUserAuthorized(IUser pUser, String pInviteCode, IPermission pPermission, String pRecordedInviteCode, IUser pRecordOwner, String pRecordId, boolean pAutoAcceptInvitedUserCheck,
      boolean pAutoAcceptInstanceCreatorCheck, boolean pAllowForcedStageCreate)
  {
    if (mDelayedStage == null)
    {
      internalLoad();
    }
    return mDelayedStage.isUserAuthorized(pUser, pInviteCode, pPermission, pRecordedInviteCode, pRecordOwner, pRecordId, pAutoAcceptInvitedUserCheck, pAutoAcceptInstanceCreatorCheck, pAllowForcedStageCreate);
  }

  @Override
  public boolean isMoreThanGuestAuthorized(String pRecordId, IPermission pPermission)
  {
    if (mDelayedStage == null)
    {
      internalLoad();
    }
    return mDelayedStage.isMoreThanGuestAuthorized(pRecordId, pPermission);
  }

  @Override
  public boolean isSupportsInvites()
  {
    if (mDelayedStage == null)
    {
      internalLoad();
    }
    return mDelayedStage.isSupportsInvites();
  }

  @Override
  public String getStageName()
  {
    // Returns the name given at construction, not the loaded stage's name, so a later setStageName
    // does not change what this returns.
    return mStageName;
  }

  @Override
  public void setStageName(String pStageName)
  {
    if (mDelayedStage == null)
    {
      internalLoad();
    }
    mDelayedStage.setStageName(pStageName);
  }

}
