/*
 * Implements the row filter by asking the record's workflow stage whether the current user may
 * perform the operation. Each isFiltered method negates isAuthorized, which loads the user's
 * application and form, resolves the stage, looks up the record's owner and passes the request's
 * invite code alongside the record's. Any missing piece (no user, no record, no form, no stage)
 * counts as unauthorized, so the record is filtered out. The user comes from the HTTP helper at
 * construction and can be replaced with setIUser.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.datastore.model.Data;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.service.workflow.BaseWorkflowController;

import java.util.Map;

/**
 * Row filter of a request's user: a record is filtered out for an operation when the stage the
 * record is in (its "flow_state", the start stage when it has none) does not grant that
 * operation to the user, given the record's owner, its invite code and the invite code of the
 * request's access context.
 */
public class UserLevelRowSecurityFilterBase implements IRowLevelFilter {

    /**
     * Source of the request's access context, read afresh on every check; a null helper means no
     * invite code is ever passed.
     */
    private final IHttpHelper mHttpHelper;
    private IUser mIUser;
    private String mUser;

    public UserLevelRowSecurityFilterBase(IHttpHelper pHttpHelper) {
        mHttpHelper = pHttpHelper;
        // With a null helper the user starts unset, so every check filters the record until
        // setIUser supplies a user.
        mIUser = pHttpHelper == null ? null : pHttpHelper.getIUser();
    }

    @Override
    public boolean isFilteredCreate(Data pConnection, String pFormUID, String pAppUID,
                                    Map<String, Object> pBusinessObject) {
        // Create checks take both the stage and the owner, uid and invite code from the incoming
        // values.
        return !isAuthorized(pFormUID, pAppUID, pBusinessObject, pBusinessObject, IPermission.CREATE);
    }

    @Override
    public boolean isFilteredRead(Data pConnection, String pFormUID, String pAppUID,
                                  Map<String, Object> pBusinessObject) {
        return !isAuthorized(pFormUID, pAppUID, pBusinessObject, pBusinessObject, IPermission.READ);
    }

    @Override
    public boolean isFilteredUpdate(Data pConnection, String pFormUID, String pAppUID,
                                    Map<String, Object> pBusinessObject, Map<String, Object> pPrevBusinessObject) {
        // The stage comes from the new values (callers put the stage to check there); owner, uid
        // and invite code from the stored record when there is one.
        return !isAuthorized(pFormUID, pAppUID, pBusinessObject,
                pPrevBusinessObject != null ? pPrevBusinessObject : pBusinessObject, IPermission.UPDATE);
    }

    @Override
    public boolean isFilteredDelete(Data pConnection, String pFormUID, String pAppUID,
                                    Map<String, Object> pBusinessObject) {
        return !isAuthorized(pFormUID, pAppUID, pBusinessObject, pBusinessObject, IPermission.DELETE);
    }

    /**
     * pBusinessObject supplies the stage and pRecord supplies the owner, uid and invite code; the
     * two differ only for an update that has a previous record.
     */
    protected boolean isAuthorized(String pFormUID, String pAppUID, Map<String, Object> pBusinessObject,
                                   Map<String, Object> pRecord, IPermission pPermission) {
        IUser user = getIUser();
        // Missing input denies rather than allows, so every isFiltered method returns true for it.
        if (user == null || pBusinessObject == null || pRecord == null) {
            return false;
        }
        IDataEntryApplication app = user.getDelayedApplication(pAppUID, IDataEntryApplication.class);
        IForm form = app == null ? null : app.getForm(pFormUID);
        // A missing application or a form id the application does not know denies as well.
        if (form == null) {
            return false;
        }
        // A null or empty flow_state resolves to START_STAGE_ID; any other value is looked up by
        // its string form, e.g. an Integer 3 as "3".
        Object state = pBusinessObject.get("flow_state");
        IStage stage = form.getStageByName(state == null || state.toString().length() == 0
                ? BaseWorkflowController.START_STAGE_ID : state.toString());
        // A stage name the form does not know denies.
        if (stage == null) {
            return false;
        }
        // The owner is looked up by the stored owner id within the current user's organization;
        // without an owner id the stage check receives a null owner.
        Object ownerId = pRecord.get(BaseWorkflowController.sOWNER_ID);
        IUser owner = ownerId == null ? null
                : user.getContainer().getUserModel().getUserByUserId(user.getOrg().getOrgId(), ownerId.toString());
        Object recordedInviteCode = pRecord.get("invitecode");
        Object recordId = pRecord.get(BaseWorkflowController.UID_KEY);
        // The three trailing false flags are passed the same for every operation.
        return stage.isUserAuthorized(user, getInviteCode(), pPermission,
                recordedInviteCode == null ? null : recordedInviteCode.toString(), owner,
                recordId == null ? null : recordId.toString(), false, false, false);
    }

    /**
     * Reads the invite code of the request's access context, which is stored as a request
     * attribute under the interface's class name. It returns null when there is no helper or no
     * context.
     */
    private String getInviteCode() {
        if (mHttpHelper == null) {
            return null;
        }
        IAccessContext ac = (IAccessContext) mHttpHelper.getAttribute(IAccessContext.class.getName());
        return ac == null ? null : ac.getInviteCode();
    }

    @Override
    public void setUser(String pUser) {
        mUser = pUser;
    }

    @Override
    public void setIUser(IUser pUser) {
        // Replaces the user taken from the helper; a null user makes every check deny.
        mIUser = pUser;
    }

    @Override
    public IUser getIUser() {
        return mIUser;
    }
}
