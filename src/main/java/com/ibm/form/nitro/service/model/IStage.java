/*
 * setPermissions grants a role permissions on the stage, and clearPermissions removes that role's
 * permissions. isUserAuthorized checks a user for one permission on one record. It takes invite
 * codes, the record owner, and switches for auto-accept and for a forced create at this stage.
 */
package com.ibm.form.nitro.service.model;

/**
 * A workflow stage of a form, with the permissions each role holds on it.
 */
public interface IStage
{
	IRootModel getContainer();

	IForm getForm();

	String getStageId();

	String getStageName();

	void setStageName(String pStageName);

	void setPermissions(IRole pRole, IPermission... pPermissions);

	void clearPermissions(IRole pRole);

	boolean isSupportsInvites();

	boolean isMoreThanGuestAuthorized(String pRecordId, IPermission pPermission);

	boolean isUserAuthorized(IUser pUser, String pInviteCode, IPermission pPermission, String pRecordedInviteCode,
			IUser pRecordOwner, String pRecordId, boolean pAutoAcceptInvitedUserCheck,
			boolean pAutoAcceptInstanceCreatorCheck, boolean pAllowForcedStageCreate);
}
