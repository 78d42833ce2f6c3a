/*
 * Stores attachment content given as bytes or as a File and returns it as an IAttachment.
 * Attachments can be looked up by id or by UUID within an application, and reported on per
 * organization and application.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.FreedomException;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Stores the files attached to records and gives them back.
 */
public interface IAttachmentService {

    /**
     * The byte form takes pHasBeenValidated, and the File form takes a UID instead.
     * checkFileValidity takes the length, name and content type, the same kinds of values FileInfo
     * carries.
     */
    IAttachment addAttachment(byte[] pData, String pFileName, String pContentType, String pAppId,
                              boolean pHasBeenValidated);

    IAttachment addAttachment(File pFile, String pFileName, String pContentType, String pAppId, String pUid);

    void checkFileValidity(long pLength, String pFilename, String pContentType);

    boolean checkForAttachments(IRunningApplication pUsableApplication, String pFormName);

    IAttachment getAttachmentById(IHttpHelper pHttpHelper, String pAppId, String pAttachmentID);

    IAttachment getAttachmentByUuid(IHttpHelper pHttpHelper, String pAppId, String pUid);

    IAttachment getAttachmentByUuidNoSecurity(IHttpHelper pHttpHelper, String pAppId, String pUid);

    /**
     * The only method here that declares SQLException.
     */
    Map<String, String> getAttachmentsInfo(String pOrgId, String pAppUid) throws SQLException;

    /**
     * Takes the organization and application ids, which IApplicationHandler's method of the same
     * name does without.
     */
    List<Map<String, Object>> getAvailableAttachmentList(String pOrgId, String pAppId, String pRecordId,
                                                         String pFormId)
            throws FreedomException, ServiceAuthenticationException;
}
