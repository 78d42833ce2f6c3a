/*
 * Permission checks against stored roles. Per-stage checks take pStageId; the isAnyStage variants
 * drop it and ask about the form as a whole. The Boolean results are boxed, so the type allows
 * null, and unboxing a null into boolean throws NullPointerException; callers should compare
 * explicitly. The app-page checks return primitive boolean and cannot be null. Checks fall into
 * user checks, app-owner checks, checks with no user (more than guest, anonymous, invited), and
 * app-page checks.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Decides from the stage, role and membership tables what a user may do.
 */
public interface IPermissionsData
{
	/**
	 * Only create takes pAllowForcedStageCreate. pInstanceCreatorValid and pInviteUserValid are
	 * supplied by the caller on every user check, not looked up by this interface.
	 */
	Boolean isCreateable(String pOrgId, String pAppId, String pFormId, String pStageId, String pUserId, boolean pInstanceCreatorValid, boolean pInviteUserValid, String pRecordId, boolean pAllowForcedStageCreate);

	Boolean isReadable(String pOrgId, String pAppId, String pFormId, String pStageId, String pUserId, boolean pInstanceCreatorValid, boolean pInviteUserValid, String pRecordId);

	Boolean isUpdateable(String pOrgId, String pAppId, String pFormId, String pStageId, String pUserId, boolean pInstanceCreatorValid, boolean pInviteUserValid, String pRecordId);

	Boolean isDeleteable(String pOrgId, String pAppId, String pFormId, String pStageId, String pUserId, boolean pInstanceCreatorValid, boolean pInviteUserValid, String pRecordId);

	/**
	 * Same arguments as the per-stage checks, minus pStageId.
	 */
	Boolean isAnyStageCreateable(String pOrgId, String pAppId, String pFormId, String pUserId, boolean pInstanceCreatorValid, boolean pInviteUserValid, String pRecordId);

	Boolean isAnyStageReadable(String pOrgId, String pAppId, String pFormId, String pUserId, boolean pInstanceCreatorValid, boolean pInviteUserValid, String pRecordId);

	Boolean isAnyStageUpdateable(String pOrgId, String pAppId, String pFormId, String pUserId, boolean pInstanceCreatorValid, boolean pInviteUserValid, String pRecordId);

	Boolean isAnyStageDeleteable(String pOrgId, String pAppId, String pFormId, String pUserId, boolean pInstanceCreatorValid, boolean pInviteUserValid, String pRecordId);

	/**
	 * The app-owner checks take no creator or invite flags and no record id.
	 */
	Boolean isAppOwnerUpdateable(String pOrgId, String pAppId, String pFormId, String pStageId, String pUserId);

	Boolean isAppOwnerDeleteable(String pOrgId, String pAppId, String pFormId, String pStageId, String pUserId);

	Boolean isAnyStageAppOwnerUpdateable(String pOrgId, String pAppId, String pFormId, String pUserId);

	Boolean isAnyStageAppOwnerDeleteable(String pOrgId, String pAppId, String pFormId, String pUserId);

	/**
	 * The MoreThanGuest checks take no user id; they depend only on org, app, form, stage and
	 * record.
	 */
	Boolean isMoreThanGuestCreateAuthorized(String pOrgId, String pAppId, String pFormId, String pStageId, String pRecordId);

	Boolean isMoreThanGuestReadAuthorized(String pOrgId, String pAppId, String pFormId, String pStageId, String pRecordId);

	Boolean isMoreThanGuestUpdateAuthorized(String pOrgId, String pAppId, String pFormId, String pStageId, String pRecordId);

	Boolean isMoreThanGuestDeleteAuthorized(String pOrgId, String pAppId, String pFormId, String pStageId, String pRecordId);

	/**
	 * Anonymous checks exist only for create and read, and the invited-user check only for read.
	 */
	Boolean isAnonymousUserCreatable(String pOrgId, String pAppId, String pFormId, String pStageId, String pRecordId);

	Boolean isAnonymousUserReadable(String pOrgId, String pAppId, String pFormId, String pStageId, String pRecordId);

	Boolean isInvitedUserReadable(String pOrgId, String pAppId, String pFormId, String pStageId, String pRecordId);

	/**
	 * Takes a group id where the other checks take a user id or none.
	 */
	Boolean isInviteSupportedOnStage(String pOrgId, String pAppId, String pFormId, String pStageId, String pGroupId);

	/**
	 * The only app-page check with a user id; the guest and anonymous forms take none.
	 */
	boolean isAppPageViewable(String pOrgId, String pUserId, String pAppId, String pAppPageId);

	boolean isAppPageMoreThanGuestViewable(String pOrgId, String pAppId, String pAppPageId);

	boolean isAppPageAnonymousViewable(String pOrgId, String pAppId, String pAppPageId);
}
