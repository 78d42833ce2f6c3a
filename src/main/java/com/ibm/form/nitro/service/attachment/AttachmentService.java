/*
 * Validates, stores and serves file attachments and checks who may read them. The setters inject
 * the collaborators, and every public method relies on them being set first. On upload, the
 * addAttachment overloads normalize the file name and check its type and size. They then create
 * the record through the data store, keeping the bytes either in the record or in a file under the
 * attachment directory. On read, the id and uuid lookups pass the record through checkSecurity,
 * which asks the stage of the owning record whether the user may act. checkForAttachments parses
 * the deployed application.xml to see whether a form, or any form it nests, holds attachment or
 * rich-text fields.
 */
package com.ibm.form.nitro.service.attachment;

import com.ibm.form.nitro.datastore.model.IAttachment;
import com.ibm.form.nitro.datastore.model.IDataStoreFactory;
import com.ibm.form.nitro.service.config.FileListLookup;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.IApplicationHandler;
import com.ibm.form.nitro.service.data.IApplicationHandlerLocator;
import com.ibm.form.nitro.service.data.IAttachmentService;
import com.ibm.form.nitro.service.data.UserLevelRowSecurityFilterBase;
import com.ibm.form.nitro.service.deployer.ApplicationDeployerConfig;
import com.ibm.form.nitro.service.exception.UseUserException;
import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IDataEntryApplication;
import com.ibm.form.nitro.service.model.IForm;
import com.ibm.form.nitro.service.model.IPermission;
import com.ibm.form.nitro.service.model.IRootModel;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.model.IStage;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.services.ServiceAuthenticationException;
import com.ibm.form.nitro.service.source.ISourceParser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.storage.StorageFileFactory;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.AggregationTypeField;
import com.ibm.form.nitro.source.application.ApplicationModelUtils;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.nitro.source.application.AttachmentTypeField;
import com.ibm.form.nitro.source.application.BaseType;
import com.ibm.form.nitro.source.application.StringTypeField;
import com.ibm.form.nitro.source.application.TypeType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformBadArgException;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.FileUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.freedom.util.text.TextUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class AttachmentService implements IAttachmentService {
    private static Log sLog = LogFactory.getLog(AttachmentService.class);
    /**
     * Used both as the metadata key for the invite code saved with a record and as the request
     * parameter carrying the caller's invite code.
     */
    private static final String sINVITE_CODE_KEY = "invitecode";
    /**
     * A string field with this format is counted by checkAttachmentOrRichTextInForm as holding
     * attachment content.
     */
    private static String FORMAT_RICHTEXTAREA = "richTextArea";

    private IApplicationHandlerLocator mAppLocator;
    private NitroConfig mNitroConfig;
    private IDataStoreFactory mDataStoreFactory;
    private IRootModel mRootModel;
    private ApplicationDeployerConfig mDeployerConfig;

    public void setApplicationHandlerLocator(IApplicationHandlerLocator pAppLocator) {
        mAppLocator = pAppLocator;
    }

    public void setModelFactory(IDataStoreFactory pDataStoreFactory) {
        mDataStoreFactory = pDataStoreFactory;
    }

    public void setNitroConfig(NitroConfig pNitroConfig) {
        mNitroConfig = pNitroConfig;
    }

    public void setRootModel(IRootModel pRootModel) {
        mRootModel = pRootModel;
    }

    public void setDeployerConfig(ApplicationDeployerConfig pDeployerConfig) {
        mDeployerConfig = pDeployerConfig;
    }

    /**
     * Keeps only what follows the last '/' or '\\', whichever comes later, so "dir/sub\\a.txt"
     * becomes "a.txt". A name with no separator is returned unchanged, and a name ending in a
     * separator becomes "".
     */
    private String normalizeFileName(String pFileName) {
        int index = Math.max(pFileName.lastIndexOf("/"), pFileName.lastIndexOf("\\"));
        if (index >= 0) {
            pFileName = pFileName.substring(index + 1);
        }
        return pFileName;
    }

    public IAttachment addAttachment(byte[] pData, String pFileName, String pContentType, String pAppId,
                                     boolean pHasBeenValidated) {
        // Passes a null uuid, so the data store gets no requested uuid.
        return addAttachment(pData, pFileName, pContentType, pAppId, null, pHasBeenValidated);
    }

    public IAttachment addAttachment(byte[] pData, String pFileName, String pContentType, String pAppId,
                                String pUid, boolean pHasBeenValidated) {

        // Checked before normalizing, because normalizeFileName would fail on a null name.
        if (pFileName == null) {
            throw new ServicesPlatformBadArgException();
        }

        pFileName = normalizeFileName(pFileName);

        // The File overload has already checked the file and passes true. pData must be non-null
        // here, since its length is read.
        if (!pHasBeenValidated) {
            checkFileValidity(pData.length, pFileName, pContentType);
        }

        // A requested uuid that already belongs to an attachment of this application is dropped to
        // null, so the new record does not reuse it. A blank uuid is treated as no request.
        if (StringUtils.isNotBlank(pUid)) {
            String id = mDataStoreFactory.getAttachmentData().getIdByUuid(pAppId, pUid);
            if (id != null) {
                pUid = null;
            }
        }

        IAttachment attachment = mDataStoreFactory.createAttachment(pData, pFileName, pContentType, pAppId, pUid);
        // File-system storage needs the config flag on, a non-empty attachment directory and an
        // application id. Otherwise the content stays on the record that is passed to the data
        // store.
        boolean toFS = mNitroConfig.isWriteAttachmentContentToFS() && !mNitroConfig.getAttachmentDirectory().isEmpty() && pAppId != null;
        if (toFS) {
            // the database holds none of the content: it goes to the folder of the org and application
            // in the attachment directory, where the migration writes existing ones
            attachment.setContent(null);
            attachment.setFileSystemPath(new File(new File(mNitroConfig.getAttachmentDirectory(), OrgUtils.getCurrentOrg().getOrgId()),
                    pAppId).getPath());
        }
        // The record is saved before the file is written. The file's name is the attachment uuid
        // read back from the record, under the attachmentDir/orgId/appId folder set above.
        mDataStoreFactory.getAttachmentData().createAttachment(attachment);
        if (toFS) {
            writeContentToFS(new File(attachment.getFileSystemPath(), attachment.getUuid()), pData);
        }

        return attachment;
    }

    /** Writes the content of an attachment to its file, named by the attachment's uuid. */
    private static void writeContentToFS(File pFile, byte[] pData) {
        try {
            // Creates any missing org and application folders. Files.write then replaces an
            // existing file of the same name.
            Files.createDirectories(pFile.getParentFile().toPath());
            Files.write(pFile.toPath(), pData);
        }
        catch (IOException ex) {
            // Wraps the checked IOException in an unchecked platform exception so callers of
            // addAttachment need not declare it.
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * Creates a new attachment from the contents of the given file.
     */
    public IAttachment addAttachment(File pFile, String pFileName, String pContentType) {
        return addAttachment(pFile, pFileName, pContentType, null, null);
    }

    /**
     * Creates a new attachment from the contents of the given file.
     */
    public IAttachment addAttachment(File pFile, String pFileName, String pContentType, String pAppId, String pUid) {
        // Validates with the file's length on disk before reading it. The full byte array is then
        // handed on with true so the same check is not run twice.
        checkFileValidity(pFile.length(), pFileName, pContentType);

        try {
            InputStream is = new FileInputStream(pFile);
            byte[] data = IOUtils.toByteArray(is);
            is.close();
            return addAttachment(data, pFileName, pContentType, pAppId, pUid, true /* hasBeenValidated (yes) */);
        }
        catch (FileNotFoundException ex) {
            throw new ServicesPlatformException(ex);
        }
        catch (IOException ex) {
            throw new ServicesPlatformException(ex);
        }
    }

    /**
     * Reads application.xml from the deployed application's base folder and maps each form type by
     * name. It returns false for an unknown form name and otherwise searches that form's fields.
     * The stream is closed in finally, and a failure to close is only logged.
     */
    public boolean checkForAttachments(IRunningApplication pUsableApplication, String pFormName) {
        boolean hasAttachment = false;
        InputStream is = null;

        try {
            // The running application must also be an IApplication, or this cast throws
            // ClassCastException.
            IStorageFile deployedAppDir = mDeployerConfig.getApplicationBase((IApplication)pUsableApplication);
            IStorageFile appXMLFile = StorageFileFactory.getInstance().createStorageFile(deployedAppDir, "application.xml");
            is = StorageFileFactory.getInstance().createStorageFileInputStream(appXMLFile);
            
            // look for an existence of an attachment FormField
            ApplicationSource appSource = mRootModel.getSourceParser().parse(is,
                                                     ApplicationSource.class, ISourceParser.sREADONLY_REPEATEDACCESS);

            List<TypeType> types = ApplicationModelUtils.getFormTypeTypes(appSource);

            // If two types share a name, the later one replaces the earlier in this map.
            HashMap<String, TypeType> formNameTypeMap = new HashMap<String, TypeType>();
            for (TypeType type : types) {
                formNameTypeMap.put(type.getName(), type);
            }

            if (!formNameTypeMap.containsKey(pFormName)) {
                return false;
            }

            hasAttachment = checkAttachmentOrRichTextInForm(pFormName, formNameTypeMap);
                    
        } catch (FileNotFoundException ex) {
            throw new ServicesPlatformException(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException ex) {
                    sLog.error(ex.getLocalizedMessage(), ex);
                }
            }
        }
        
        return hasAttachment;
    }

    /**
     * Depth-first search over the form's fields. It stops with true at the first attachment field
     * or richTextArea string field. Aggregation fields recurse into the form type they are bound
     * to, and all other fields are skipped.
     */
    private boolean checkAttachmentOrRichTextInForm(String pFormName, HashMap<String, TypeType> pFormNameTypeMap) {
        boolean hasAttachment = false;
        
        TypeType type = pFormNameTypeMap.get(pFormName);

        List<BaseType> fields = type.getFields().getStringAndAggregationAndBoolean();
        Iterator iterator = fields.iterator();
        while (iterator.hasNext()) {
            BaseType baseType = (BaseType)iterator.next();
            if (baseType instanceof AttachmentTypeField) {
                hasAttachment = true;
                break;
            }
            else if (baseType instanceof StringTypeField
                                    && FORMAT_RICHTEXTAREA.equals(((StringTypeField)baseType).getFormat())) {
                hasAttachment = true;
                break;
            }
            else if (!(baseType instanceof AggregationTypeField)) {
                continue;
            }

            // recursively call checkAttachmentOrRichTextInForm()
            String innerFormName = ((AggregationTypeField)baseType).getBoundType();
            // A nested form with an attachment ends the loop at once; otherwise the remaining
            // fields of this form are still searched.
            hasAttachment = checkAttachmentOrRichTextInForm(innerFormName, pFormNameTypeMap);
            if (hasAttachment) {
                break;
    }
        }
        
        return hasAttachment;
    }

    /**
     * Takes the extension from the normalized name, rejects types the lookup handler does not
     * allow, then compares the length in bytes with the limit. Both failures throw
     * UseUserException with a user-facing message.
     */
    public void checkFileValidity(long pLength, String pFilename, String pContentType) {
        pFilename = normalizeFileName(pFilename);
        String extension = FileUtilities.getExtension(pFilename);

        FileListLookup fileLookupHandler = mNitroConfig.getFileLookupHandler();

        if (!fileLookupHandler.isValidAttachmentFileType(extension)) {
            throw new UseUserException(Messages.File_NON_CLF_FileAttachmentTypeNotAllowed,
                                       new Object[]{pFilename, extension});
    }

        // The configured limit is in kilobytes, so 500 becomes 512000 bytes. A file of exactly
        // that size passes, because only a strictly larger length is rejected.
        long max = fileLookupHandler.getAttachmentFileTypeMaxSize(extension) * 1024;

        if (pLength > max) {
            throw new UseUserException(Messages.File_NON_CLF_FileAttachmentTooLarge,
                                       new Object[]{pFilename,
                                                    mNitroConfig.getFileLookupHandler().getAttachmentFileTypeMaxSize(extension)});
        }
    }

    public IAttachment getAttachmentById(IHttpHelper pHttpHelper,
                                         String pAppId, String pAttachmentID) {
        // The lookup is scoped to the organization taken from the request.
        IAttachment attachment =
            mDataStoreFactory.getAttachmentData().getInUseAttachmentById(pHttpHelper.getOrganizationId(), pAppId, pAttachmentID);

        if (attachment != null) {
            // Runs the security check without the request-path check. A missing attachment is
            // returned as null with no check.
            checkSecurity(pHttpHelper, attachment, false);
        }
        return attachment;
    }

    public IAttachment getAttachmentByUuid(IHttpHelper pHttpHelper, String pAppId, String pUid) {
        IAttachment attachment =
            mDataStoreFactory.getAttachmentData().getAttachmentByUuid(pHttpHelper.getOrganizationId(), pAppId, pUid);
        if (attachment != null) {
            // Unlike the id lookup, the uuid lookup also requires the request URL to match the
            // attachment's application and form.
            checkSecurity(pHttpHelper, attachment, true);
        }
        return attachment;
    }

    public IAttachment getAttachmentByUuidNoSecurity(IHttpHelper pHttpHelper, String pAppId, String pUid) {
        // Uses the elevated lookup and runs no security check, so callers must decide access
        // themselves.
        return 
            mDataStoreFactory.getAttachmentData().getAttachmentByUuidElevated(pHttpHelper.getOrganizationId(), pAppId, pUid);
    }

    /**
     * Returns <attachment id, attachment mimetype> for the in-use attachments of the specified application
     */
    public Map<String, String> getAttachmentsInfo(String pOrgId, String pAppUid) throws SQLException {
        // Builds its map from the reduced in-use listing for the organization and application, one
        // entry per attachment id.
        Iterator<IAttachment> iterator =
            mDataStoreFactory.getAttachmentData().listReducedInUseAttachmentsByAppId(pOrgId, pAppUid);
        Map<String, String> info = new HashMap<String, String>();
        while (iterator.hasNext()) {
            IAttachment attachment = iterator.next();
            info.put(attachment.getId(), attachment.getContentType());
        }
        return info;
    }

    /**
     * Skips the check when the attachment is not in use. Otherwise it resolves the application
     * handler with a user-level row filter and loads the owning record's metadata by form name and
     * item id. It then asks the stage named by the record's flow_state whether the user is
     * authorized, and finally optionally matches the request path.
     */
    protected void checkSecurity(IHttpHelper pHttpHelper,
                                 IAttachment pAttachment, boolean pCheckPath) {

        if (mNitroConfig.isDomino()) {
            return;
        }

        if (pAttachment.getInUse() == 0) {
            //attachment not in use, anybody can see it
            return;
        }

        String appId = pAttachment.getApplicationId();
        String formId = pAttachment.getFormId();
        String itemId = pAttachment.getItemId();
        boolean isAuthorized = false;

        IUser loggedInUser = pHttpHelper.getIUser();

        String applicationName =
            mAppLocator.getApplicationIndicatorFromApplicationUID(appId);

        String orgID =
            TextUtilities.stripEmptyString(loggedInUser.getOrg().getOrgId());

        // If no metadata is found, isAuthorized stays false and the access is refused below.
        Map<String, String> metaData = null;
        String formName;
        try {
            IApplicationHandler appHandler =
                mAppLocator.getApplicationHandler(orgID, applicationName,
                                                  new UserLevelRowSecurityFilterBase(pHttpHelper), pHttpHelper);

            formName = appHandler.getFormNameFromUID(formId);
            metaData =
                    appHandler.getMetaDataFieldsFor(formName, String.valueOf(itemId));
        } catch (FreedomException ex) {
            throw new ServicesPlatformException(ex);
        }

        if (null != metaData) {
            String savedInviteCode = metaData.get(sINVITE_CODE_KEY);
            IUser savedUser =
                loggedInUser.getContainer().getUserModel().getUserByUserId(loggedInUser.getOrg().getOrgId(),
                                                                           metaData.get("ownerid"));
            String savedRecordId = metaData.get("uid");
            String state = metaData.get("flow_state");
            IDataEntryApplication app =
                loggedInUser.getDelayedApplication(appId,
                                                                          IDataEntryApplication.class);
            IForm form = app.getFormByName(formName);
            IStage stage = form.getStageByName(state);

            // The stage compares this request-supplied invite code against the one saved with the
            // record.
            String inviteCode =
                    TextUtilities.stripEmptyString(pHttpHelper.getParameter(sINVITE_CODE_KEY));

            // A record still in the start state needs CREATE permission; every other state needs
            // READ.
            if ("ST_Start".equals(state)) {
                isAuthorized =
                        stage.isUserAuthorized(loggedInUser, inviteCode, IPermission.CREATE,
                                               savedInviteCode, savedUser,
                                               savedRecordId, false, false, false);
            } else {
                isAuthorized =
                        stage.isUserAuthorized(loggedInUser, inviteCode, IPermission.READ,
                                               savedInviteCode, savedUser,
                                               savedRecordId, false, false, false);
            }
        }

        if (!isAuthorized) {
            // Logs the refusal before throwing, and the user name appears in both the log and the
            // exception.
            sLog.fatal(Messages.ContentStorageService_CLFNI0062E_UserNoAuth,
                       pHttpHelper.getUser());
            throw new ServicesPlatformException(Messages.ContentStorageService_CLFNI0062E_UserNoAuth,
                                                new Object[] { pHttpHelper.getUser() });
        }

        if (pCheckPath) {
            // For application "a1" and form "F_Form1" the URL must contain "/data/a1/F_Form1".
            // This is a substring test, not an exact match.
            String expectedPath = "/data/" + appId + "/" + formName;
            if (!pHttpHelper.getRequestURL().contains(expectedPath)) {
                throw new ServicesPlatformException(Messages.AttachmentService_CLFNI0312E_MismatchedIds,
                                                    new String[] {
                                                        pAttachment.getUuid(),
                                                        pHttpHelper.getRequestURL() });
            }
        }
    }

    public List<Map<String, Object>> getAvailableAttachmentList(String pOrgId, String pAppId, String pRecordId, String pFormId) throws FreedomException, ServiceAuthenticationException {
        // Maps the application uid to its indicator, because the handler locator looks
        // applications up by indicator.
        String appIndicator = mAppLocator.getApplicationIndicatorFromApplicationUID(pAppId);
        IApplicationHandler appHandler = mAppLocator.getApplicationHandler(pOrgId, appIndicator);
        
        return appHandler.getAvailableAttachmentList(pRecordId, pFormId);
    }
}
