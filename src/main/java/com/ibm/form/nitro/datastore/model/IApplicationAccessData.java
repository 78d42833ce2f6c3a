/*
 * Proxy-implemented through JdbcDataStoreFactory.dao; lookup is by application uid, while update
 * and delete take the whole IApplicationAccess.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes application access documents.
 */
public interface IApplicationAccessData
{
	void createApplicationAccess(IApplicationAccess pAccess);

	void updateApplicationAccess(IApplicationAccess pAccess);

	void deleteApplicationAccess(IApplicationAccess pAccess);

	IApplicationAccess getApplicationAccess(String pAppUid);
}
