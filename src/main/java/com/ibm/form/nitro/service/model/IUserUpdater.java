package com.ibm.form.nitro.service.model;

import com.ibm.form.nitro.service.model.members.IExternalUser;

/**
 * Updates a stored user from its directory entry.
 */
public interface IUserUpdater
{
	void update(IUser pUser, IExternalUser pExtUser);
}
