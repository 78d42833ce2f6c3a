/*
 * Adds one check: whether pUser may exercise pPermission on pForm at pStage.
 */
package com.ibm.form.nitro.service.model;

/**
 * The access of a deployed application, which also answers record permission checks.
 */
public interface IDataEntryApplicationAccess extends IApplicationAccess
{
	boolean isUserAuthorized(IForm pForm, IStage pStage, IUser pUser, IPermission pPermission);
}
