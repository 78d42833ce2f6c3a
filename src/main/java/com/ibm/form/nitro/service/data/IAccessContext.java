/*
 * Read-only view of the request's target and user, except that the intent, the application handler
 * and the ACL checker can be set after the object exists. Those three can therefore be filled in
 * while the request is being handled.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IUser;

/**
 * What a request acts on (organization, application, form, record) and as whom, with what
 * intent; kept as a request attribute under this interface's class name.
 */
public interface IAccessContext {

    /** How far the stage permission of the request has been settled. */
    enum StageApprovalPhase {
        StageCheckRequired, StageAccepted, StageAgnostic
    }

    String getOrgID();

    String getApplicationName();

    String getAppId();

    String getFormName();

    String getItemID();

    IUser getUser();

    String getInviteCode();

    IPermission getIntent();

    void setIntent(IPermission pIntent);

    StageApprovalPhase getStageApprovalPhase();

    IApplicationHandler getApplicationHandler();

    void setApplicationHandler(IApplicationHandler pApplicationHandler);

    void setApplicationACLChecker(IApplicationACLChecker pApplicationACLChecker);
}
