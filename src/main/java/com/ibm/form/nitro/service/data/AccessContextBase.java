/*
 * Carries the facts of one request: organization, application, form, item, user and invite code,
 * fixed at construction. The intent, application handler and ACL checker are set later through
 * setters. getAppId turns an application given in indicator form into its id through
 * IApplication.uidFromIndicator. The stage approval phase is always StageCheckRequired.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IUser;

/**
 * The access context of one request. The application may be named by its id ("my-app") or by its
 * indicator ("_my_app", as in the resource URLs); getAppId gives the id either way.
 */
public class AccessContextBase implements IAccessContext {

    private final String mOrgID;
    private final String mApplicationName;
    private final String mFormName;
    private final String mItemID;
    private final IUser mUser;
    private final String mInviteCode;
    /**
     * These three are mutable, start null and are set after construction by their setters.
     */
    private IPermission mIntent;
    private IApplicationHandler mApplicationHandler;
    private IApplicationACLChecker mApplicationACLChecker;

    public AccessContextBase(IOrg pOrg, String pApplicationName, String pFormName, String pItemID, IUser pUser,
                             String pInviteCode) {
        // A null organization gives a null organization id rather than throwing.
        this(pOrg == null ? null : pOrg.getOrgId(), pApplicationName, pFormName, pItemID, pUser, pInviteCode);
    }

    public AccessContextBase(String pOrgID, String pApplicationName, String pFormName, String pItemID, IUser pUser,
                             String pInviteCode) {
        mOrgID = pOrgID;
        mApplicationName = pApplicationName;
        mFormName = pFormName;
        mItemID = pItemID;
        mUser = pUser;
        mInviteCode = pInviteCode;
    }

    @Override
    public String getOrgID() {
        return mOrgID;
    }

    @Override
    public String getApplicationName() {
        return mApplicationName;
    }

    @Override
    public String getAppId() {
        // Only a leading underscore selects the conversion, so "_my_app" goes through
        // uidFromIndicator and "my-app" is returned unchanged; null stays null.
        if (mApplicationName != null && mApplicationName.startsWith("_")) {
            return IApplication.uidFromIndicator(mApplicationName);
        }
        return mApplicationName;
    }

    @Override
    public String getFormName() {
        return mFormName;
    }

    @Override
    public String getItemID() {
        return mItemID;
    }

    @Override
    public IUser getUser() {
        return mUser;
    }

    @Override
    public String getInviteCode() {
        return mInviteCode;
    }

    @Override
    public IPermission getIntent() {
        return mIntent;
    }

    @Override
    public void setIntent(IPermission pIntent) {
        mIntent = pIntent;
    }

    @Override
    public StageApprovalPhase getStageApprovalPhase() {
        // Fixed for this class, whatever the request holds.
        return StageApprovalPhase.StageCheckRequired;
    }

    @Override
    public IApplicationHandler getApplicationHandler() {
        return mApplicationHandler;
    }

    @Override
    public void setApplicationHandler(IApplicationHandler pApplicationHandler) {
        mApplicationHandler = pApplicationHandler;
    }

    @Override
    public void setApplicationACLChecker(IApplicationACLChecker pApplicationACLChecker) {
        mApplicationACLChecker = pApplicationACLChecker;
    }
}
