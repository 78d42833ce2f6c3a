/*
 * Read-only view of one statistics row; JdbcDataStoreFactory offers no creator for it. The three
 * counters are boxed Long, so callers must allow for null, unlike the int form count.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;

/**
 * The statistics of an application and one of its forms, a row of FREEDOM.APP_STATS.
 */
public interface IAppStats
{
	String getAppUid();

	String getSavedAppTitle();

	String getAppStatus();

	Timestamp getAppCreated();

	Timestamp getAppLastModified();

	String getAppCreatorLoginId();

	String getAppCreatorEmail();

	String getAppCreatorDisplayName();

	int getFormCount();

	String getFormUid();

	String getFormAlias();

	String getFormLabel();

	String getTableName();

	Long getRecordCount();

	Long getAttachmentCount();

	Long getAttachmentSize();

	Timestamp getLastRecordCreated();

	Timestamp getLastRecordUpdated();
}
