/*
 * Wraps a datastore stage record of a form and answers permission questions for it through the
 * datastore factory's permission and stage-role stores. A role's grants are kept as one stage-role
 * row with five flags, which setPermissions creates or overwrites and clearPermissions removes.
 * Authorization checks combine invite-code and record-owner tests with the owning application's
 * deploy window before passing the question to the permissions store. Every nullable Boolean
 * answer is reduced to false unless it is exactly TRUE. Renaming the stage writes the record back
 * at once.
 */
package com.ibm.form.nitro.service.model.impl;

import com.ibm.form.nitro.datastore.model.IPermissionsData;
import com.ibm.form.nitro.datastore.model.IStageRole;
import com.ibm.form.nitro.datastore.model.IStageRoleData;
import com.ibm.form.nitro.service.model.IDeploySettings;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRole;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Date;

public class StageImpl implements IStage
{
    /**
     * Supplies the org, app, form and stage ids for every datastore lookup below.
     */
    private final com.ibm.form.nitro.datastore.model.IStage mDbStage;
    private final IRootModel mContainer;
    /**
     * Owning form; isUserAuthorized reads the deploy settings of its application.
     */
    private final IForm mForm;

    public StageImpl(IForm pForm,
                      IRootModel pContainer,
                      com.ibm.form.nitro.datastore.model.IStage pDbStage)
    {
        mForm = pForm;
        mContainer = pContainer;
        mDbStage = pDbStage;
    }

    public IRootModel getContainer()
    {
        return mContainer;
    }
    
    public IForm getForm()
    {
        return mForm;
    }

    public String getStageId()
    {
        return mDbStage.getStageId();
    }

    public String getStageName()
    {
        return mDbStage.getStageName();
    }

    /**
     * Replaces rather than merges: any flag not named is stored false. For example, passing READ
     * and UPDATE stores create false, read true, update true, delete false and limited read false.
     * An empty list still writes a row with all flags false, and repeated values are harmless.
     */
    public void setPermissions(IRole pRole, IPermission ... pPermissions)
    {
        boolean isCreate = false;
        boolean isRead = false;
        boolean isUpdate = false;
        boolean isDelete = false;
        boolean isLimitedRead = false;
        for (IPermission permission : pPermissions)
        {
            switch (permission)
            {
            case CREATE:
                isCreate = true;
                break;
            case READ:
                isRead = true;
                break;
            case UPDATE:
                isUpdate = true;
                break;
            case DELETE:
                isDelete = true;
                break;
            case LIMITED_READ:
                isLimitedRead = true;
                break;
            // LIST is accepted but has no flag of its own, so it changes nothing.
            case LIST:
                break;
            // Any other constant fails the whole call before the datastore is touched; a null
            // element throws NullPointerException from the switch.
            default:
                throw new RuntimeException(permission.toString());
            }
        }
        
        IStageRoleData stageRoleData = RootModelImpl.sDataStoreFactory.getStageRoleData();
        IStageRole stageRole = stageRoleData.getStageRoleById(mDbStage.getOrgId(), 
                mDbStage.getAppId(), mDbStage.getFormId(), mDbStage.getStageId(), pRole.getId());
        // With no row yet for this stage and role, one is created with the flags; otherwise the
        // existing row is updated in place.
        if (stageRole == null)
        {
            stageRole = RootModelImpl.sDataStoreFactory.createStageRole(mDbStage.getAppId(), 
                    mDbStage.getFormId(), mDbStage.getStageId(), pRole.getId(), 
                    mDbStage.getOrgId(), isCreate, isRead, isUpdate, isDelete, isLimitedRead);
            stageRoleData.createStageRole(stageRole);
        }
        else
        {
            stageRole.setCreatePerm(isCreate);
            stageRole.setReadPerm(isRead);
            stageRole.setUpdatePerm(isUpdate);
            stageRole.setDeletePerm(isDelete);
            stageRole.setLimitedReadPerm(isLimitedRead);
            stageRoleData.updateStageRole(stageRole);
        }
    }

    public void clearPermissions(IRole pRole)
    {
        IStageRoleData stageRoleData = RootModelImpl.sDataStoreFactory.getStageRoleData();
        IStageRole stageRole = stageRoleData.getStageRoleById(mDbStage.getOrgId(), 
                mDbStage.getAppId(), mDbStage.getFormId(), mDbStage.getStageId(), pRole.getId());
        // Clearing a role that has no row is a no-op.
        if (stageRole != null)
        {
            stageRoleData.deleteStageRole(stageRole);
        }
    }

    public boolean isSupportsInvites()
    {
        // The literal key is passed exactly as written, trailing spaces included.
        Boolean inviteSupportedOnStage = RootModelImpl.sDataStoreFactory.getPermissionsData().isInviteSupportedOnStage(
            mDbStage.getOrgId(), 
            mDbStage.getAppId(),
            mDbStage.getFormId(), 
            mDbStage.getStageId(), 
            "GROUP-INVITED-USERS                 ");

        // A null answer from the store counts as false.
        return (Boolean.TRUE.equals(inviteSupportedOnStage) ? true : false);
    }
    
    public boolean isMoreThanGuestAuthorized(String pRecordId, IPermission pPermission)
    {
        String formId = mDbStage.getFormId();
        String appId = mDbStage.getAppId();
        String orgId = mDbStage.getOrgId();
        
        IPermissionsData permissionsData = RootModelImpl.sDataStoreFactory.getPermissionsData();

        Boolean result;
        // READ and LIST use the same read query.
        switch (pPermission)
        {
            case CREATE:
                result = permissionsData.isMoreThanGuestCreateAuthorized(orgId, appId, formId, mDbStage.getStageId(), pRecordId);
                break;
            case READ:
            case LIST:
                result = permissionsData.isMoreThanGuestReadAuthorized(orgId, appId, formId, mDbStage.getStageId(), pRecordId);
                break;
            case UPDATE:
                result = permissionsData.isMoreThanGuestUpdateAuthorized(orgId, appId, formId, mDbStage.getStageId(), pRecordId);
                break;
            case DELETE:
                result = permissionsData.isMoreThanGuestDeleteAuthorized(orgId, appId, formId, mDbStage.getStageId(), pRecordId);
                break;
            default:
                result = Boolean.FALSE; // LIMITED_READ is not supported
                break;
        }
        
        return (Boolean.TRUE.equals(result) ? true : false);
    }
    
    /**
     * The invite test passes when auto-accept is on and any invite code is given, or when the
     * given code equals the recorded one. The creator test passes when auto-accept is on or the
     * record owner has the same user id as pUser. Both results are handed to the permissions store
     * rather than granting access here.
     */
    public boolean isUserAuthorized(IUser pUser, String pInviteCode, IPermission pPermission,
        String pRecordedInviteCode, IUser pRecordOwner, String pRecordId, boolean pAutoAcceptInvitedUserCheck,
        boolean pAutoAcceptInstanceCreatorCheck, boolean pAllowForcedStageCreate)
    {
        String formId = mDbStage.getFormId();
        String appId = mDbStage.getAppId();
        String orgId = mDbStage.getOrgId();
        IPermissionsData permissionsData = RootModelImpl.sDataStoreFactory.getPermissionsData();
        boolean inviteUserValid = false;
        
        if ((pAutoAcceptInvitedUserCheck && null != pInviteCode) ||
            (null != pInviteCode && null != pRecordedInviteCode && pInviteCode.equals(pRecordedInviteCode)))
        {
            inviteUserValid = true;
        }
        
        boolean instanceCreatorValid = false;
        // pUser must be non-null whenever pRecordOwner is, since its user id is compared.
        if (pAutoAcceptInstanceCreatorCheck || (null != pRecordOwner && pRecordOwner.getUserId().equals(pUser.getUserId())))
        {
            instanceCreatorValid = true;
        }
        
        /*
         * Determine if the application is currently active based on its Deploy Settings 
         */
        
        IDeploySettings settings = mForm.getApplication().getDeploySettings();
        // An application that is not deployed is inactive. A deployed one is inactive before its
        // start date or after its stop date, and a null date leaves that side open; for example, a
        // stop date of yesterday makes it inactive.
        boolean isActive = true;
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
       
        Boolean result;
        if (isActive)
        {
            // While active, each permission goes to its full check with the invite and creator
            // results; CREATE also passes pAllowForcedStageCreate.
            switch (pPermission)
            {
                case CREATE:
                    result = permissionsData.isCreateable(orgId, appId, formId, mDbStage.getStageId(), pUser.getUserId(), 
                        instanceCreatorValid, inviteUserValid, pRecordId, pAllowForcedStageCreate);
                    break;
                case READ:
                case LIST:
                    result = permissionsData.isReadable(orgId, appId, formId, mDbStage.getStageId(), pUser.getUserId(),
                        instanceCreatorValid, inviteUserValid, pRecordId);
                    break;
                case UPDATE:
                    result = permissionsData.isUpdateable(orgId, appId, formId, mDbStage.getStageId(), pUser.getUserId(),
                        instanceCreatorValid, inviteUserValid, pRecordId);
                    break;
                case DELETE:
                    result = permissionsData.isDeleteable(orgId, appId, formId, mDbStage.getStageId(), pUser.getUserId(),
                        instanceCreatorValid, inviteUserValid, pRecordId);
                    break;
                default:
                    result = Boolean.FALSE; // LIMITED_READ is not supported
                    break;
            }
        }
        else
        {
            // While inactive, creating is refused outright and reading keeps the same check as
            // when active. Updating or deleting is limited to the app-owner checks, which do not
            // take the invite or creator results.
            switch (pPermission)
            {
                case CREATE:
                    result = Boolean.FALSE;
                    break;
                case READ:
                case LIST:
                    result = permissionsData.isReadable(orgId, appId, formId, mDbStage.getStageId(), pUser.getUserId(),
                        instanceCreatorValid, inviteUserValid, pRecordId);
                    break;
                case UPDATE:
                    result = permissionsData.isAppOwnerUpdateable(orgId, appId, formId, mDbStage.getStageId(), pUser.getUserId());
                    break;
                case DELETE:
                    result = permissionsData.isAppOwnerDeleteable(orgId, appId, formId, mDbStage.getStageId(), pUser.getUserId());
                    break;
                default:
                    result = Boolean.FALSE; // LIMITED_READ is not supported
                    break;
            }
        }
        
        return (Boolean.TRUE.equals(result) ? true : false);
    }

    /**
     * Writes the stage record immediately; unlike the running application, there is no auto-commit
     * flag here.
     */
    public void setStageName(String pStageName)
    {
        mDbStage.setStageName(pStageName);
        
        RootModelImpl.sDataStoreFactory.getStageData().updateStage(mDbStage);
    }
}
