/*
 * Implemented at run time by the proxy that JdbcDataStoreFactory.dao builds once and shares across
 * threads.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * Reads and writes activation mails.
 */
public interface IActiveNotifyData
{
	void createActiveNotify(IActiveNotify pNotify);

	void updateActiveNotify(IActiveNotify pNotify);

	void deleteActiveNotify(String pId);

	IActiveNotify getActiveNotify(String pId);
}
