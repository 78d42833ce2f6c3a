/*
 * Entry point to one application's records. Each method names a form and works on that form's
 * records: it reads them as maps, Excel bytes, XML, JSON, Atom or HTML, and writes them from JSON,
 * Atom entries or a POI workbook. Reads take a list of FiltersTuple groups plus a separate
 * connector string. The streamed formats are written into an OutputStream the caller passes in,
 * while Excel and HTML come back as byte arrays. Most writes, and the attachment list, also
 * declare ServiceAuthenticationException; reads declare only FreedomException.
 */
package com.ibm.form.nitro.service.data;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.service.workflow.IWorkflowController;
import com.ibm.freedom.FreedomException;
import com.ibm.json.saj.ast.ObjectNode;

import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.abdera.model.Entry;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Gives access to the forms of one deployed application: reads and writes their records in the
 * formats the endpoints serve, with the access checks, rules and workflow of the application.
 */
public interface IApplicationHandler {

    IWorkflowController getWorkflowController();

    List<String> getFormNames();

    String getFormNameFromUID(String pFormUID);

    boolean formExists(String pFormName);

    /**
     * Returns nothing and declares no checked exception; formExists is the variant that answers
     * yes or no.
     */
    void checkFormExistance(String pFormName);

    /**
     * Each FiltersTuple joins its own conditions with its getOperator word, and
     * pConstrainsConnector is a separate string passed with the list.
     */
    Map<String, Object> selectAllAsBusinessObject(String pFormName, List<FiltersTuple> pConstraints,
                                                  String pConstrainsConnector, boolean pIncludeDrafts)
            throws FreedomException;

    /**
     * Returns the whole sheet as bytes instead of writing to a stream, and takes pUri and a
     * NitroConfig, which the XML and JSON variants do without.
     */
    byte[] selectAllAsExcel(String pFormName, String pUri, List<FiltersTuple> pConstraints, String pConstrainsConnector,
                            NitroConfig pConfig) throws FreedomException;

    void selectAllAsXml(String pFormName, List<FiltersTuple> pConstraints, String pConstrainsConnector, boolean pDraft,
                        OutputStream pOutput) throws FreedomException;

    void selectAllAsJSON(String pFormName, List<FiltersTuple> pConstraints, String pConstrainsConnector,
                         boolean pDraft, OutputStream pOutput) throws FreedomException;

    /**
     * Both writes the feed into pOutput and returns a list of maps. It takes four URIs (base,
     * server base, absolute server base and request) and a String-to-String attachment map.
     */
    List<Map<String, Object>> outputAllAsATOMFeed(String pFormName, String pUri, URI pBaseUri, URI pServerBaseUri,
                                                  URI pAbsoluteServerBaseUri, URI pRequestUri,
                                                  List<FiltersTuple> pConstraints, String pConstrainsConnector,
                                                  boolean pDraft, String pFormat, OutputStream pOutput,
                                                  Map<String, String> pAttachmentContentMap, NitroConfig pConfig)
            throws FreedomException;

    /**
     * A record has both an id and a UID; this maps the first to the second within pFormName. The
     * metadata lookups below take one key form each.
     */
    String getRecordUIDForRecordId(String pFormName, String pRecordId);

    String getStageIdForBusinessObject(String pFormName, String pRecordId);

    Map<String, String> getMetaDataFieldsFor(String pFormName, String pKey) throws FreedomException;

    Map<String, String> getMetaDataFieldsForRecordUid(String pFormName, String pUid) throws FreedomException;

    /**
     * Takes the draft owner as an IUser, while delete takes it as a String id.
     */
    Map<String, Object> selectAsBusinessObject(String pFormName, String pRecordId, IUser pDraftOwner)
            throws FreedomException;

    void selectAsJSON(String pFormName, String pRecordUid, List<FiltersTuple> pConstraints, String pConstrainsConnector,
                      boolean pDraft, OutputStream pOutput) throws FreedomException;

    /**
     * Works like selectAsJSON, but takes a list of record UIDs instead of one.
     */
    void selectSomeAsJSON(String pFormName, List<String> pRecordUidList, List<FiltersTuple> pConstraints,
                          String pConstrainsConnector, boolean pDraft, OutputStream pOutput) throws FreedomException;

    Entry selectAsATOMEntry(String pFormName, String pRecordId, boolean pDraft, String pURI, URI pBaseUri,
                            URI pServerUri, URI pAbsoluteServerUri, IHttpHelper pHttpHelper) throws FreedomException;

    byte[] selectAsHTML(String pFormName, String pRecordId, boolean pDraft, String pURI, URI pBaseUri,
                        IHttpHelper pHttpHelper) throws FreedomException;

    /**
     * Returns a boolean for one record. deleteAll returns an int and takes an include-drafts flag
     * in place of an owner id.
     */
    boolean delete(String pFormName, String pRecordId, String pDraftOwnerId, boolean pExceptionOnPermissionFailure,
                   boolean pDirectUserAction) throws FreedomException;

    int deleteAll(String pFormName, List<FiltersTuple> pConstraints, String pConstrainsConnector,
                  boolean pIncludeDrafts, boolean pDirectUserAction) throws FreedomException;

    String saveDraftFromJSON(IHttpHelper pHttpHelper, String pFormName, ObjectNode pObjNode, String pUri,
                             URI pBaseUri, URI pServerURI, boolean pInsertNormal, UpdateOptions pUpdateOptions,
                             String pKey) throws FreedomException, ServiceAuthenticationException;

    Entry saveDraftFromATOMEntry(IHttpHelper pHttpHelper, String pFormName, Entry pEntry, String pUri, URI pBaseUri,
                                 URI pServerURI, boolean pInsertNormal, UpdateOptions pUpdateOptions)
            throws FreedomException, ServiceAuthenticationException;

    /**
     * Of the two overloads, this one takes the base URIs and returns an Atom Entry; the next takes
     * no URIs and returns a String.
     */
    Entry insertFromATOMEntry(IHttpHelper pHttpHelper, String pFormName, Entry pEntry, String pUri, URI pBaseUri,
                              URI pServerUri, URI pAbsoluteServerUri, boolean pInsertNormal,
                              UpdateOptions pUpdateOptions, boolean pDirectUserAction)
            throws FreedomException, ServiceAuthenticationException;

    String insertFromATOMEntry(IHttpHelper pHttpHelper, String pFormName, Entry pEntry, boolean pInsertNormal,
                               UpdateOptions pUpdateOptions, boolean pDirectUserAction)
            throws FreedomException, ServiceAuthenticationException;

    String insertFromJSON(IHttpHelper pHttpHelper, String pFormName, ObjectNode pValue, String pUri, URI pBaseUri,
                          URI pServerUri, URI pAbsoluteServerUri, boolean pInsertNormal, UpdateOptions pUpdateOptions,
                          boolean pDirectUserAction) throws FreedomException, ServiceAuthenticationException;

    /**
     * Declares WorkbookException in place of FreedomException. pSheetToParse picks the sheet by
     * index, and pColumnMapping nests two Integer-keyed maps down to a String.
     */
    Map<String, Object> insertFromWorkbook(IHttpHelper pHttpHelper, String pFormName, Workbook pWorkbook,
                                           boolean pInspectOnly, int pSheetToParse,
                                           Map<Integer, Map<Integer, String>> pColumnMapping)
            throws ServiceAuthenticationException, WorkbookException;

    Entry updateFromATOMFeed(IHttpHelper pHttpHelper, String pFormName, Entry pEntry, String pKey, String pUri,
                             URI pBaseUri, URI pServerUri, URI pAbsoluteServerUri, UpdateOptions pUpdateOptions,
                             boolean pDirectUserAction) throws FreedomException, ServiceAuthenticationException;

    String updateFromJSON(IHttpHelper pHttpHelper, String pFormName, ObjectNode pValue, String pKey, String pUri,
                          URI pBaseUri, URI pServerUri, URI pAbsoluteServerUri, UpdateOptions pUpdateOptions,
                          boolean pDirectUserAction) throws FreedomException, ServiceAuthenticationException;

    boolean hasCreateAccess(IHttpHelper pHttpHelper, String pFormName) throws FreedomException;

    /**
     * Answers with a String rather than a boolean, and takes an invite code and a permissions
     * string beside the record id.
     */
    String hasCRUDAccess(IHttpHelper pHttpHelper, String pFormName, String pRecordId, String pInviteCode,
                         String pPermissions) throws FreedomException;

    boolean isRecordExistsForCurrentUser(IHttpHelper pHttpHelper, String pFormName) throws FreedomException;

    /**
     * Declares no checked exception, unlike the other access checks here.
     */
    boolean isRecordAccessibleToCurrentUser(String pFormName, String pRecordUid, boolean pIsDraft, IUser pDraftOwner);

    List<Map<String, Object>> getAvailableAttachmentList(String pRecordId, String pFormId)
            throws FreedomException, ServiceAuthenticationException;
}
