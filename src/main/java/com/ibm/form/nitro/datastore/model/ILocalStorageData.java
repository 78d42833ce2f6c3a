/*
 * Files are kept per org and app uid. They are addressed by file uid for reads and single deletes,
 * or removed all at once per app.
 */
package com.ibm.form.nitro.datastore.model;

import java.util.Iterator;

/**
 * Reads and writes application files.
 */
public interface ILocalStorageData
{
	void createLocalStorage(ILocalStorage pStorage);

	ILocalStorage getByFileId(String pOrgId, String pAppUid, String pFileUid);

	Iterator<ILocalStorage> listReducedByAppID(String pOrgId, String pAppUid);

	void deleteById(String pOrgId, String pAppUid, String pFileUid);

	void deleteByAppId(String pOrgId, String pAppUid);

	/**
	 * Copies between two app uids in the same org and takes an author name for the copies.
	 */
	void copyStorage(String pOrgId, String pFromAppUid, String pToAppUid, String pAuthorName);
}
