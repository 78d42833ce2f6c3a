/*
 * Serves REST requests under run/service/ApplicationFilesService/ for files that belong to an
 * application, and leaves storage, lookup, copying and access rules to abstract methods that a
 * subclass supplies. Each handler cuts the request URI after that prefix into segments: first an
 * application uid, then optionally a file uid. It checks the user's access to the application and
 * then dispatches on the segment count. POST and PUT run the double submit cookie check first.
 * Uploads are parsed through the IHttpHelper with mFileValidator, which reads type and size limits
 * from the NitroConfig file lookup handler, so setNitroConfig and setMimeTypeRegistry must be
 * called before requests arrive.
 */
package com.ibm.form.nitro.service.application.files;

import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.exception.EditUserException;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.web.IFileUploadedFieldPolicy;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.source.application.FileType;
import com.ibm.form.nitro.util.RESTUtils;
import com.ibm.form.nitro.util.ResponseBuilderUtils;
import com.ibm.form.nitro.util.atom.AtomUtilities;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.common.utils.URIUtils;
import com.ibm.freedom.service.BasicService;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.apache.commons.fileupload.FileItem;

/**
 * The ApplicationFilesService handles REST requests for application files.
 */
public abstract class ApplicationFilesService extends BasicService {

    private static Log sLog = LogFactory.getLog(ApplicationFilesService.class);
    /**
     * Prefix that getRequestFilePath looks for in request URIs, and that onPOST uses to build
     * entry links that point back into this service.
     */
    private static final String serviceBaseURI = "run/service/ApplicationFilesService/";
    protected MimeTypeRegistry mMimeTypeRegistry;
    /**
     * Read by the validator and by every handler, so it must be set through setNitroConfig before
     * the first request.
     */
    protected NitroConfig mNitroConfig;

    /**
     * IFileValidator for list of valid file types for application documents. Type/size validation checks against the file lookup handler.
     */
    protected IHttpHelper.IFileValidator mFileValidator = new IHttpHelper.IFileValidator() {

        public boolean isValidType(String pExtension) {
            return mNitroConfig.getFileLookupHandler().isValidAppFileType(pExtension);
        }

        public boolean isValidSize(String pExtension, long pSize) {
            // size is (kb) -> (b)
            long max = mNitroConfig.getFileLookupHandler().getAppFileTypeMaxSize(pExtension) * 1024;
            // The configured limit is in KB. With a limit of 500, max is 512000, so a 512000-byte
            // file passes and a 512001-byte file fails.
            return pSize <= max;
        }

        public void handleInvalidSize(String pName, String pExtension, long pSize) {
            // The message reports the limit in KB as configured, not the byte value used in
            // isValidSize.
            throw new EditUserException(Messages.File_NON_CLF_FileAppTooLarge ,new Object[] {pName, mNitroConfig.getFileLookupHandler().getAppFileTypeMaxSize(pExtension)});
        }

        public void handleInvalidType(String pName, String pExtension) {
            throw new EditUserException(Messages.File_NON_CLF_FileAppTypeNotAllowed, new Object[] {pName, pExtension});
        }
    };

    @Override
    public Log getLog() {
        return sLog;
    }

    /**
     * DoGET
     * @throws IOException
     * @throws ServletException
     */
    public void onGET(IHttpHelper helper) throws ServletException, IOException {
        String requestURI = helper.getRequestURI();
        if (sLog.isDebugEnabled())
            sLog.debug("GET: " + requestURI);
        // Null means the URI lacks the service prefix or has nothing after it. For example,
        // .../ApplicationFilesService/app1/f9 gives [app1, f9].
        String[] filePath = getRequestFilePath(requestURI);
        if (filePath == null) {
            helper.sendUnexpectedURIError(requestURI);
            return;
        }
        // authorization
        if (!isAccessAllowed(helper.getIUser(), filePath[0], helper.getIUser().getLoginId())) {
            helper.sendError("onPOST", "ERR_DATA_NOT_AUTHORIZED", null, null, null, null, 403);
            return;
        }
        
        // Access to filePath[0] was checked above. One segment means a copy request and two mean
        // reading a single file.
        if (1 == filePath.length) {
            // A GET on the application alone does nothing unless saveAs names a target
            // application. In that case all files of the URI's application are copied into that
            // target.
            String saveAsAppUid = helper.getParameter("saveAs");
            if (saveAsAppUid == null) {
                // dont process
                helper.sendUnexpectedURIError(requestURI);
                return;
            }
            // copy files from one application to another
            String sourceAppUid = filePath[0];
            // The user needs access to both the source and the target application.
            if (!isAccessAllowed(helper.getIUser(), saveAsAppUid, helper.getIUser().getLoginId())) {
                helper.sendError("onGET", "ERR_DATA_NOT_AUTHORIZED", null, null, null, null, 403);
                return;
            }
            // A false result from the subclass is answered with the unexpected-URI error, not with
            // a separate failure status.
            if (!copyAllApplicationFiles(helper.getIUser(), sourceAppUid, saveAsAppUid)) {
                helper.sendUnexpectedURIError(requestURI);
            } else {
                helper.setStatus(HttpServletResponse.SC_OK);
            }
        } else if (2 == filePath.length) {
        	// get an application file
        	boolean isDownload = false;
        	// Only the presence of a download key matters, matched case-insensitively and with any
        	// value or none. So a=1&Download=no sets isDownload, while a=download does not.
        	if (helper.getQueryString() != null) {
                String[] parms = helper.getQueryString().split("&");
                for (String parm : parms) {
                    // A parameter without = is its own key.
                    String key = (parm.indexOf("=") == -1) ? parm : parm.substring(0, parm.indexOf("="));
                    if (key.equalsIgnoreCase("download")) {
                        isDownload = true;
                        break;
                    }
                }
        	}
        	// The wrapper sends the file straight into this response, or sends a 404 through
        	// notFound. The org id is taken from the current user.
        	getApplicationFile(new OutputFileToHttpHelperWrapper(helper), helper.getIUser(), helper.getIUser().getOrg().getOrgId(), filePath[0], filePath[1], isDownload, helper);
        } else {
            // dont process
            helper.sendUnexpectedURIError(requestURI);
        }
    }

    /**
     * Handle POST request to upload file.
     * 
     */
    public void onPOST(IHttpHelper httpHelper) throws ServletException, IOException {
        String requestURI = httpHelper.getRequestURI();
        String myURL = httpHelper.getRequestURL();
        String myWebappRoot = httpHelper.getBaseURL();
        // myLoc is the request URL relative to the webapp root. With a configured server URI it is
        // prefixed to form the feed's self link; otherwise the link stays relative.
        URI myLoc = URIUtils.createRelative(myWebappRoot, myURL);
        URI relativeApplicationRoot = mNitroConfig.getServerURI();

        if (sLog.isDebugEnabled())
            sLog.debug("POST: " + requestURI);

        // check the double submit cookie
        RESTUtils.checkDoubleSubmitCookie(httpHelper, mNitroConfig.isProtectSensitiveActions());
        
        String[] filePath = getRequestFilePath(requestURI);
        if (filePath == null) {
            httpHelper.sendUnexpectedURIError(requestURI);
            return;
        }
        // authorization
        if (!isAccessAllowed(httpHelper.getIUser(), filePath[0], httpHelper.getIUser().getLoginId())) {
            httpHelper.sendError("onPOST", "ERR_DATA_NOT_AUTHORIZED", null, null, null, null, 403);
            return;
        }

        // One segment uploads a new file to the application; two segments update an existing file.
        if (filePath.length == 1) {
            FileInfo file = null;
            try {
                // The helper parses the multipart request, checks the file with mFileValidator and
                // passes each plain form field to onField to fill in the FileInfo.
                file = httpHelper.getFileUploaded(new IFileUploadedFieldPolicy() {
    
                    // Only name is decoded explicitly as UTF-8; the other fields use getString
                    // without a charset argument.
                    public void onField(FileItem pItem, FileInfo pFileInfo) throws UnsupportedEncodingException {
                        String fieldName = pItem.getFieldName();
                        if ("uid".equals(fieldName))
                            pFileInfo.setUuid(pItem.getString());
                        else if ("name".equals(fieldName))
                            pFileInfo.setName(pItem.getString("utf8"));
                        else if ("source".equals(fieldName))
                            pFileInfo.setSource(pItem.getString());
                        else if ("additional".equals(fieldName))
                          pFileInfo.setAdditional(pItem.getString());
                        else if ("url".equals(fieldName))
                            pFileInfo.setUrl(pItem.getString());
                        else if ("urlType".equals(fieldName)) {
                            // When importing from the internet is turned off, any urlType ending
                            // in import is refused. Types ending in reference still pass.
                            if (!mNitroConfig.getAllowImportFromInternet() && pItem.getString().endsWith("import"))
                                throw new EditUserException(Messages.File_NON_CLF_FileImportFromInternetNotAllowed);
                            pFileInfo.setUrlType(pItem.getString());
                        }
                    }
     
                }, mMimeTypeRegistry, mFileValidator);
                // If the helper returns no file, nothing is written to the response here.
                if (file != null) {
                    Feed feed = AtomUtilities.getNewFactory().newFeed();
                    // Every upload response carries this same fixed feed id.
                    feed.setId("urn:freedom:storage:E9F258EFBCB4495E9076ED5C4703F910");
                    feed.setTitle("FileList");
                    feed.setUpdated(new Date());
                    feed.addLink((relativeApplicationRoot != null ? relativeApplicationRoot.toString() + myLoc.toString() : myLoc.toString()), "self");
                    try {
                        // On IOException the upload is still answered with its entry plus a
                        // warning subtitle when it was a reference, meaning urlType ends in
                        // reference or a source was given. Otherwise the user gets a reference
                        // error.
                        addApplicationFile(httpHelper, filePath[0], file, mFileValidator);
                    } catch (IOException ex) {
                        sLog.info(Messages.File_NON_CLF_FileReferenceFailedEvaluate, null, ex);
                        if ((file.getUrlType() != null && file.getUrlType().endsWith("reference")) || file.getSource() != null) {
                            feed.setSubtitle("{\"warning\": \"" + Messages.File_NON_CLF_FileReferenceFailedEvaluate + "\"}");
                        } else {
                            throw new EditUserException(Messages.CLFNI0152E_FileReferenceError);
                        }
                    }
         
                    // set final paths for new entries contained in the feed
                    String baseUrl = (relativeApplicationRoot != null ? relativeApplicationRoot.toString() + serviceBaseURI : serviceBaseURI);
                    // Entry links are built from this base, for example
                    // run/service/ApplicationFilesService/app1 followed by the file uuid, with the
                    // server URI in front when one is configured.
                    fillInNewFileEntries(baseUrl + filePath[0], file, feed);
         
                    // send as HTML to be readable when doing a multipart form submit in
                    // an iframe!!!
                    httpHelper.sendDocumentInJsonAsHtml(feed.getDocument(),"<textarea>", "</textarea>");
                }
            } catch (ServicesPlatformException ex) {
                // Only an EditUserException passes its message to the client; any other
                // ServicesPlatformException gets an empty message.
                String msg = (((Object) ex) instanceof EditUserException) ? ex.getMessage() : "";
                String errMsgJson = ResponseBuilderUtils.getErrorMsgJsonInHTMLString(msg);
				// Errors are also sent as text/html, matching the success path, so the iframe that
				// submits the form can read them.
				httpHelper.sendText(errMsgJson, "text/html");
            }
        } else if (filePath.length == 2) {
            // Unlike onPUT, no status is set here after the update.
            updateApplicationFile(httpHelper, filePath[0], filePath[1]);
        } else {
            // dont process
            httpHelper.sendUnexpectedURIError(requestURI);
            return;
        }
    }

	/**
     * Handle PUT request to update a file or copy a file from one application to another
     * 
     */
    public void onPUT(IHttpHelper helper) throws ServletException, IOException {
        String requestURI = helper.getRequestURI();
        if (sLog.isDebugEnabled())
            sLog.debug("PUT: " + requestURI);

        // check the double submit cookie
        RESTUtils.checkDoubleSubmitCookie(helper, mNitroConfig.isProtectSensitiveActions());
        
        String[] filePath = getRequestFilePath(requestURI);
        if (filePath == null) {
            helper.sendUnexpectedURIError(requestURI);
            return;
        }
        // access check
        if (!isAccessAllowed(helper.getIUser(), filePath[0], helper.getIUser().getLoginId())) {
            helper.sendError("onPOST", "ERR_DATA_NOT_AUTHORIZED", null, null, null, null, 403);
            return;
        }
        // Status 200 is set only after the subclass call returns; an exception from that call
        // skips setting it.
        if (filePath.length == 2) {
            // update the application file
            updateApplicationFile(helper, filePath[0], filePath[1]);
            helper.setStatus(HttpServletResponse.SC_OK);
        } else if (filePath.length == 1) {
            // With only an application segment, the whole request body is read and passed
            // unchanged to copyApplicationFile, which interprets it.
            String payload = helper.readPayload();
            copyApplicationFile(helper, filePath[0], payload);
            helper.setStatus(HttpServletResponse.SC_OK);	
        } else {
            // dont process
            helper.sendUnexpectedURIError(requestURI);
        }
    }

    /**
     * DoDelete
     */
    public void onDELETE(IHttpHelper helper) throws ServletException, IOException {
        // DELETE is rejected on every path, so deleteApplicationFile is never reached from this
        // handler.
        String requestURI = helper.getRequestURI();
        helper.sendUnexpectedURIError(requestURI);
        return;
    }

    /**
     * Returns the segments after the first occurrence of serviceBaseURI, or null when the prefix
     * is absent or nothing follows it. split drops trailing empty strings, so app1/ gives [app1].
     * app1//f9 gives three segments, which the callers' length checks reject.
     */
    private String[] getRequestFilePath(String requestURI) {
        int index = requestURI.indexOf(serviceBaseURI);
        if (index < 0) {
            return null;
        }
        String requestPath = requestURI.substring(index + serviceBaseURI.length());
        if (requestPath == null || requestPath.length() <= 0) {
            return null;
        }
        return requestPath.split("/");
    }

    /**
     * Adds one Atom entry for the new file to feed. The self link, the enclosure and the content
     * src all use baseUrl/uuid, so a GET on that URL reaches the two-segment branch of onGET.
     */
    private void fillInNewFileEntries(String baseUrl, FileInfo file, Feed feed) {

        String entryLink = baseUrl + "/" + file.getUuid();
        String entryMediaLink = entryLink;
        Date newDate = new Date();
        Entry entry = AtomUtilities.getNewFactory().newEntry();
        entry.setId(file.getUuid(), false);
        entry.addLink(entryLink, Link.REL_SELF);
        entry.addLink(entryMediaLink, Link.REL_ENCLOSURE);
        // The enclosure link is read back so the file's content type and byte size can be attached
        // to it.
        Link mediaLink = entry.getLink(Link.REL_ENCLOSURE);
        mediaLink.setMimeType(file.getContentType());
        mediaLink.setLength(file.getSize());
        entry.setTitle(file.getName());
        // Published and updated share one timestamp, taken when the entry is built.
        entry.setPublished(newDate);
        entry.setUpdated(newDate);
        entry.addCategory("document");
        entry.addAuthor(file.getAuthorName());
        entry.setSummary(file.getName());
        // Setting empty content creates the content element, which the next lines turn into a
        // reference to the file through its src and MIME type.
        entry.setContent("");

        Content content = entry.getContentElement();
        content.setMimeType(file.getContentType());
        content.setSrc(entryMediaLink);

        feed.addEntry(entry);
    }

    /**
     * List files in application. List provided as an Atom feed result.
     * @throws IOException
     */
    protected abstract void listApplicationFiles(IHttpHelper httpHelper, String pSource) throws IOException;
    
    /**
     * List latest files in application. List provided as a File result.
     * @throws IOException
     */
    public abstract List<FileType> listLatestSourceApplicationFiles(IOrg pSource, String applicationUid) throws IOException;

    /**
     * Get an input stream to the content of the file identified by the specified
     * <code>fileUid</code>.
     * <p/> 
     * @param applicationUid String uid of the application that has the file content to get, cannot be null
     * @param fileUid String uid of the file to get from #applicationUid, cannot be null.
     * @param version file version string, if null get latest version of file
     * @return File content.
     */
    public abstract InputStream getApplicationFileContent(String applicationUid, String fileUid, String version);

    /**
     * Get some details about a file.
     * <p/> 
     * @param applicationUid String uid of the application that owns the file to get IApplicationFile from
     * @param fileUid String uid of the file to get details for 
     * @param version file version string, if null get latest version of file
     * @return FileInfo structure with details about file
     */
    public abstract FileInfo getApplicationFile(String applicationUid, String fileUid, String version);

    /**
     * Get IApplicationFile for specified identifer, and then send it to <code>pOut</code>.
     */
    public abstract void getApplicationFile(IOutputFileHandler pOut, IUser iUser, String orgId,
            String applicationUid, String appFileUid, boolean pContent, IHttpHelper pHelper) throws IOException;

    /**
     * Add an applciation file given payload in request.
     */
    protected abstract void addApplicationFile(IHttpHelper httpHelper, String applicationUid, FileInfo file,
            IHttpHelper.IFileValidator fileValidator) throws IOException;

    /**
     * Copy an existing application file given the payload of the request.
     */
    protected abstract void copyApplicationFile(IHttpHelper httpHelper, String applicationUid, String sourceApplicationIds) throws IOException;

    /**
     * Copy an existing application file and content from source application to target application.
     * 
     * @param applicationUid The source application Uid
     * @param appFileUid The source application file Uid
     * @param targetAppUid The target application Uid
     * 
     */
    public abstract void hardCopyApplicationFile(String applicationUid, String appFileUid, String targetAppUid) throws IOException;

    /**
     * Copy all application files and content from source application to target application.
     */
    protected abstract boolean copyAllApplicationFiles(IUser iUser, String sourceApplicationIds, String targetApplicationId) throws IOException;


    /**
     * Delete an application file.
     */
    protected abstract void deleteApplicationFile(IHttpHelper httpHelper, String applicationUid, String fileUid) throws IOException;

    /**
     * Update an application file.
     */
    protected abstract void updateApplicationFile(IHttpHelper helper, String applicationUid, String fileUid) throws IOException;

    /**
     * Set the MIME type registry
     */
    public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry) {
        mMimeTypeRegistry = pMimeTypeRegistry;
    }

    /**
     * Check the user's access to the application
     */
    public abstract boolean isAccessAllowed(IUser user, String applicationUid, String loginId);

    /**
     * Set Nitro config
     */
    public void setNitroConfig(NitroConfig pNitroConfig) {
        mNitroConfig = pNitroConfig;
    }

    /**
     * Get file validator for list of valid file types for application documents.
     */
    public IHttpHelper.IFileValidator getFileValidator() {
    	// Returns the same instance that onPOST passes to upload parsing, so callers apply
    	// identical type and size rules.
    	return mFileValidator;
    }
}
