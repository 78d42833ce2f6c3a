/*
 * Attachment access keyed by org and app plus either an internal id or a uuid; getIdByUuid and
 * getUuidById convert between the two. Reduced and in-use lookups are separate methods from the
 * full ones. The in-use flag is switched in the store rather than through the entity.
 */
package com.ibm.form.nitro.datastore.model;

import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Reads and writes record attachments.
 */
public interface IAttachmentData
{
	void createAttachment(IAttachment pAttachment);

	/**
	 * Takes only a cutoff timestamp, not an org or app, and returns an int.
	 */
	int deleteExpiredAttachments(Timestamp pOlderThan);

	IAttachment getAttachmentById(String pOrgId, String pAppId, String pId);

	IAttachment getReducedAttachmentById(String pOrgId, String pAppId, String pId);

	IAttachment getInUseAttachmentById(String pOrgId, String pAppId, String pId);

	IAttachment getAttachmentByUuid(String pOrgId, String pAppId, String pUuid);

	IAttachment getAttachmentByUuidElevated(String pOrgId, String pAppId, String pUuid);

	String getIdByUuid(String pAppId, String pUuid);

	String getUuidById(String pId);

	Iterator<IAttachment> listReducedInUseAttachmentsByAppId(String pOrgId, String pAppId);

	/**
	 * Marks one attachment by org, id and app, and links it to a form, a record key and the
	 * current item.
	 */
	int markAttachmentAsInUse(String pOrgId, String pId, String pAppId, String pFormId, String pRecordKey, String pCurrentItemId);

	void markAttachmentsAsNotInUse(String pOrgId, String pAppId, String pFormId, String pItemId);

	int updateAttachmentContentToEmptyByUuid(String pOrgId, String pUuid);
}
