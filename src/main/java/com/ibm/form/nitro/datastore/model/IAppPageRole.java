/*
 * Built by createAppPageRole, which seeds the org, app, page and role ids.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Whether a role may see an application page, a row of FREEDOM.APP_PAGE_ROLES.
 */
public interface IAppPageRole
{
	void setDisplayPerm(boolean pDisplayPerm);
}
