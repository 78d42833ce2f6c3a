/*
 * A form holds an ordered list of workflow stages. Stages are found by name, added with an id, a
 * name and start and read-only flags, and removed. The form's alias, label, order and default flag
 * are persisted by save. isUserAuthorized decides a user's permission on one record, taking into
 * account invite codes, the record owner and two auto-accept switches.
 */
package com.ibm.form.nitro.service.model;

import java.util.List;

/**
 * A form of an application, with its workflow stages.
 */
public interface IForm
{
	IRootModel getContainer();

	IApplication getApplication();

	String getFormId();

	String getAlias();

	void setAlias(String pAlias);

	String getLabel();

	void setLabel(String pValue);

	boolean isDefault();

	void setDefault(boolean pValue);

	int getFormOrder();

	void setFormOrder(int pValue);

	void setAutoCommit(boolean pValue);

	void save();

	IStage getStageByName(String pStageName);

	List<IStage> getStages();

	IStage addStage(String pStageId, String pStageName, boolean pStart, boolean pRO);

	void removeStage(IStage pStage);

	boolean isUserAuthorized(IUser pUser, String pInviteCode, IPermission pPermission, String pRecordedInviteCode,
			IUser pRecordOwner, String pRecordId, boolean pAutoAcceptInvitedUserCheck,
			boolean pAutoAcceptInstanceCreatorCheck);
}
