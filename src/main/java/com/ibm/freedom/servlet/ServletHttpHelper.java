/*
 * Adapts one servlet request and response pair to the IHttpHelper interface, so services can read
 * parameters, headers, cookies, path segments and users, and write status, headers, redirects and
 * bodies without touching the servlet API. Most methods delegate straight to the wrapped request
 * or response. getBaseURL prefers the configured base URL over one built from scheme, host and
 * context root. Uploads are parsed with Commons FileUpload, copied into a folder under the system
 * temp directory and described as FileInfo objects, either as a list or merged into one record
 * together with the plain form fields. sendObjectInJson turns nested collections and maps into
 * indented text with single-quoted strings.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.common.web.BasicHttpHelper;
import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.tenancy.OrgUtils;
import com.ibm.form.nitro.service.web.IFileUploadedFieldPolicy;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.common.utils.UuidUtilities;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

/**
 * Helper class for servlets
 */
public class ServletHttpHelper extends BasicHttpHelper {

    /**
     * Shared by all instances and handed out through getLog.
     */
    private static final Log sLog = LogFactory.getLog(ServletHttpHelper.class);
    /**
     * Appended by getBaseURL when the computed URL lacks a trailing slash.
     */
    private static final String URL_SEP = "/";


    /**
     * Request object
     */
    private final HttpServletRequest mRequest;

    /**
     * Response object
     */
    private final HttpServletResponse mResponse;

    /**
     * Constructor
     *
     * @param pRequest
     *            request object
     * @param pResponse
     *            response object
     */
    public ServletHttpHelper(HttpServletRequest pRequest, HttpServletResponse pResponse) {
        mRequest = pRequest;
        mResponse = pResponse;
    }


    /**
     * Builds the whole text in memory at indent 0, then sends it through the inherited
     * sendTextInJson. Only a Collection or Map at the top produces text; any other top-level value
     * leaves the text empty.
     */
    public void sendObjectInJson(Object pObject) throws FreedomException {
            StringBuffer text = new StringBuffer(2000);
            addObjectInJsonText(pObject, text, 0);
            sendTextInJson(text.toString());
    }

    @SuppressWarnings("unchecked")
    private void addObjectInJsonText(Object pObject, StringBuffer pText, int pIndent) throws FreedomException {
        // Padding holds pIndent spaces. It prefixes the opening bracket, each scalar item (plus
        // two more spaces) and the closing bracket or brace.
        StringBuffer padding = new StringBuffer(pIndent);
        for (int i=0; i<pIndent; i++) {
            padding.append(' ');
        }

        // Example: a list of 1 and "a" at indent 0 yields [ then newline, two spaces, 1, comma,
        // newline, two spaces, 'a', newline, ] and a final newline.
        if (pObject instanceof Collection<?>) {
            //
            // Array
            //
            pText.append(padding).append("[");
            boolean comma = false;
            for (Object obj : (Collection<Object>)pObject) {
                if (comma) {
                    pText.append(',');
                }
                pText.append('\n');
                // Nested collections and maps recurse with two more spaces and write their own
                // padding, so no padding is added here.
                if (obj instanceof Collection<?> || obj instanceof Map) {
                    addObjectInJsonText(obj, pText, pIndent+2);
                }
                else {
                    pText.append(padding).append("  ");
                    addSimpleObjectInJsonText(obj, pText);
                }
                comma = true;
            }
            pText.append('\n').append(padding).append("]\n");
        }
        else if (pObject instanceof Map) {
            //
            // Object
            //
            Map<?, ?> map = (Map<?, ?>)pObject;
            boolean comma = false;
            pText.append(padding).append("{");
            for (Map.Entry<?, ?> pair : map.entrySet()) {
                if (comma) {
                    pText.append(',');
                }
                pText.append('\n');
                // Each key is written from its toString value inside single quotes and indented
                // two spaces beyond the brace.
                pText.append(padding).append("  '").append(pair.getKey()).append("': ");
                Object obj = pair.getValue();
                // A nested value starts on its own line after the key, then recurses at pIndent+2.
                if (obj instanceof Collection<?> || obj instanceof Map) {
                    pText.append('\n');
                    addObjectInJsonText(obj, pText, pIndent+2);
                }
                else {
                    addSimpleObjectInJsonText(obj, pText);
                }
                comma = true;
            }
            // Unlike the array branch, the closing brace gets no trailing newline.
            pText.append("\n").append(padding).append('}');
        }
    }

    /**
     * Numbers and booleans are written bare. Strings and characters are single-quoted, with
     * WebEncoding.escapeJavaScriptString applied to their contents. Any other type throws
     * ServicesPlatformException naming the type.
     */
    private void addSimpleObjectInJsonText(Object pObject, StringBuffer pText) throws FreedomException {

        //
        // Simple type
        //

        if (pObject instanceof Number || pObject instanceof Boolean) {
            pText.append(pObject.toString());
        }
        else if (pObject instanceof CharSequence || pObject instanceof Character) {

            // Returned string
            pText.append("'");

            // String contents escaped
            pText.append(WebEncoding.escapeJavaScriptString(pObject.toString()));

            // Returned string
            pText.append("'");
        }
        else {
            throw new ServicesPlatformException(Messages.CLFNI0137E_ErrorUnsupportedType, new Object[]{"sendObjectInJsonText", pObject.getClass().getName()});
        }
    }

    /**
     * pExpiry goes straight to setMaxAge in seconds. Per the servlet API, a negative value keeps
     * the cookie only for the browser session and zero deletes it.
     */
    public void addCookie(String pCookieName, String pCookieValue, String  pUri, int pExpiry) {

        Cookie cookie = new Cookie(pCookieName, pCookieValue);
        // The path is always "/" (pUri is ignored) so the cookie is presented for every path
        cookie.setPath("/");
        cookie.setMaxAge(pExpiry);
        mResponse.addCookie(cookie);
    }

    /**
     * {@inheritDoc}
     * @see IHttpHelper#getQueryString()
     */
    @Override
    public String getQueryString() {
        return mRequest.getQueryString();
    }
    /**
     * {@inheritDoc}
     * @see IHttpHelper#getAttribute(String)
     */
    @Override
    public Object getAttribute(String pAttributeName) {
        return mRequest.getAttribute(pAttributeName);
    }

    /**
     * @see IHttpHelper#getBaseURL()
     */
    @Override
    public String getBaseURL() {

        // A configured base URL wins. Otherwise one is built from the request: scheme http, host
        // value host:9080 and context /app are joined with :// between scheme and host, and then
        // one slash is added at the end.
        String result = ConfigurationServlet.sFreedomConfig.getBaseUrl();

        if (null == result) {

            result = getProtocol() + "://" + getHost() + getContextRoot();
        }

        // Adds the separator only when it is missing, so callers can append relative paths
        // directly.
        if (!result.endsWith(URL_SEP)) {
            result += URL_SEP;
        }

        return result;
    }

    /**
     * @see IHttpHelper#getContextRoot()
     */
    @Override
    public String getContextRoot() {
        return mRequest.getContextPath();
    }

    /**
     * @see IHttpHelper#getCookie(String)
     */
    @Override
    public String getCookie(String pCookieName) {

        Cookie cookie = getCookieObject(pCookieName);
        return cookie != null ? cookie.getValue() : null;
    }

    /**
     * Returns the first cookie whose name matches exactly, or null when the request carries no
     * cookies or none matches.
     */
    public Cookie getCookieObject(String pCookieName) {
        Cookie[] allCookies = mRequest.getCookies();
        if (null != allCookies) {
            for (Cookie cookie : allCookies) {
                if (cookie.getName().equals(pCookieName)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * @see IHttpHelper#getDateHeader(String)
     */
    @Override
    public long getDateHeader(String pHeaderName) {
        return mRequest.getDateHeader(pHeaderName);
    }

    /**
     * {@inheritDoc}
     * @see IHttpHelper#getFilesUploaded()
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<FileInfo> getFilesUploaded(MimeTypeRegistry pMimeTypeRegistry, IHttpHelper.IFileValidator pFileValidator) {

    	// A non-multipart request gets an empty list, not null, unlike getFileUploaded, which
    	// returns null.
    	List<FileInfo> result = new ArrayList<FileInfo>();

    	if (!ServletFileUpload.isMultipartContent(mRequest)){
    		return result;
    	}

    	FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);

        FileOutputStream sfos = null;
        InputStream is = null;

        try {

        	// Files land in the configured upload folder under java.io.tmpdir. The folder is
        	// created on first use, and a failure to create it throws.
        	File storeLocation = new File(new File(System.getProperty("java.io.tmpdir")), ConfigurationServlet.sTemporaryStorageServiceConfig.getUploadFolder());
        	if (false == storeLocation.exists() && false == storeLocation.mkdirs()) {
        		throw new ServicesPlatformException(Messages.DojoBasedApplications_CLFNI0096E_CreateDirFailure, new String[] { storeLocation.getAbsolutePath() } );
        	}

        	// Parse the request
            List<FileItem> items = upload.parseRequest(mRequest);


            // Process the uploaded items
            Iterator<FileItem> iter = items.iterator();
            while (iter.hasNext()) {
                FileItem item = iter.next();
                if (!item.isFormField()) {

                	// The validator is consulted only when one is supplied. What happens on an
                	// invalid type or size is decided by its handle methods.
                	if (pFileValidator != null) {
                		// The extension is the text after the last dot: report.final.pdf gives
                		// pdf. A name without a dot gives null, and the validator is still asked
                		// about it.
                		String extension = item.getName().indexOf('.') == -1 ? null : item.getName().substring(item.getName().lastIndexOf('.')+1);
                		if (!pFileValidator.isValidType(extension)) {
                			pFileValidator.handleInvalidType(item.getName(), extension);
                		}
                		if (!pFileValidator.isValidSize(extension, item.getSize())) {
                			pFileValidator.handleInvalidSize(item.getName(), extension, item.getSize());
                		}
                	}

            		// The stored file is named after the form field plus a short UUID, so every
            		// part is written to its own file.
            		File uploadedFile = resolveUploadFile(storeLocation, item.getFieldName());
            		// Streams are closed right after each copy, so every part releases its file.
            		// The finally block covers an exception raised mid-copy, when only the current
            		// pair can still be open.
            		sfos = new FileOutputStream(uploadedFile);
            		is = item.getInputStream();
            		IOUtils.copy(is, sfos);
            		IOUtils.closeQuietly(is);
            		IOUtils.closeQuietly(sfos);

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(item.getName());
                    fileInfo.setClientName(item.getFieldName());
                    fileInfo.setContentType(determineContentType(pMimeTypeRegistry,item));
                    fileInfo.setSize(item.getSize());
                    fileInfo.setStoreLocation(uploadedFile);
                    // This UUID is generated separately from the one embedded in the stored file
                    // name.
                    String uid = UuidUtilities.getShortUuid();
                    fileInfo.setUuid(uid);
                    // The author is the container's remote user, which is null for an
                    // unauthenticated request.
                    fileInfo.setAuthorName(mRequest.getRemoteUser());
                    result.add(fileInfo);
                }
            }
        } catch (FileUploadException ex) {
        	// Parse failures and I/O failures are both rethrown as the same unchecked upload
        	// error, carrying the cause.
        	throw new ServicesPlatformException(Messages.ServletHttpHelper_CLFNI0021E_ErrorUploadingFiles, null, ex);
        } catch (IOException ex) {
        	throw new ServicesPlatformException(Messages.ServletHttpHelper_CLFNI0021E_ErrorUploadingFiles, null, ex);
        } finally {
        	IOUtils.closeQuietly(is);
    		IOUtils.closeQuietly(sfos);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
        public FileInfo getFileUploaded(IFileUploadedFieldPolicy policy, MimeTypeRegistry pMimeTypeRegistry, IHttpHelper.IFileValidator pFileValidator) {

        	// One FileInfo collects every part. File parts fill in its file details, and plain
        	// form fields are passed to the policy.
        	FileInfo fileInfo = new FileInfo();

        	// Unlike getFilesUploaded, a non-multipart request yields null here.
        	if (!ServletFileUpload.isMultipartContent(mRequest)){
        		return null;
        	}

        	FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);

            try {

            	File storeLocation = new File(new File(System.getProperty("java.io.tmpdir")), ConfigurationServlet.sTemporaryStorageServiceConfig.getUploadFolder());
            	if (false == storeLocation.exists() && false == storeLocation.mkdirs()) {
            		throw new ServicesPlatformException(Messages.DojoBasedApplications_CLFNI0096E_CreateDirFailure, new String[] { storeLocation.getAbsolutePath() } );
            	}

            	// Parse the request
                List<FileItem> items = upload.parseRequest(mRequest);


                // Process the uploaded items
                Iterator<FileItem> iter = items.iterator();
                while (iter.hasNext()) {
                    FileItem item = iter.next();
                    if (!item.isFormField()) {

                    	if (pFileValidator != null) {
                    		String extension = item.getName().indexOf('.') == -1 ? null : item.getName().substring(item.getName().lastIndexOf('.')+1);
                    		if (!pFileValidator.isValidType(extension)) {
                    			pFileValidator.handleInvalidType(item.getName(), extension);
                    		}
                    		if (!pFileValidator.isValidSize(extension, item.getSize())) {
                    			pFileValidator.handleInvalidSize(item.getName(), extension, item.getSize());
                    		}
                    	}

                		File uploadedFile = resolveUploadFile(storeLocation, item.getFieldName());
                		FileOutputStream sfos = new FileOutputStream(uploadedFile);
                		InputStream is = item.getInputStream();
                		IOUtils.copy(is, sfos);
                		is.close();
                		sfos.close();

	                    // Only the first file part sets the name. Later file parts keep that name
	                    // but overwrite client name, content type, size and store location.
	                    if (fileInfo.getName() == null) {
	                        fileInfo.setName(item.getName());
	                    }
	                    fileInfo.setClientName(item.getFieldName());
	                    fileInfo.setContentType(determineContentType(pMimeTypeRegistry,item));
	                    fileInfo.setSize(item.getSize());
	                    fileInfo.setStoreLocation(uploadedFile);
	                    fileInfo.setAuthorName(mRequest.getRemoteUser());
                    } else {

                        //
                        // Process other form fields on a separate path
                        //

                        fileInfo.setAuthorName(mRequest.getRemoteUser());

                        // Form fields reach the policy together with the FileInfo being built, so
                        // the policy can copy values into it. Without a policy, form fields are
                        // ignored.
                        if (policy != null) {
                            policy.onField(item, fileInfo);
                        }

                    }
                }
            } catch (IOException ex) {
            	// Failures are wrapped as the upload error, and no partial FileInfo is returned.
            	throw new ServicesPlatformException(Messages.ServletHttpHelper_CLFNI0021E_ErrorUploadingFiles,ex);
            } catch (FileUploadException ex) {
            	throw new ServicesPlatformException(Messages.ServletHttpHelper_CLFNI0021E_ErrorUploadingFiles,ex);
            }

            return fileInfo;
        }


    /**
     * {@inheritDoc}
     * @see IHttpHelper#getHeader(String)
     */
    @Override
    public String getHeader(String pHeaderName) {
        return mRequest.getHeader(pHeaderName);
    }

    /**
     * {@inheritDoc}
     * @see IHttpHelper#getHeaderNames()
     */
    @SuppressWarnings("unchecked")
    @Override
    public Enumeration<String> getHeaderNames() {
        return mRequest.getHeaderNames();
    }

    /**
     * {@inheritDoc}
     * @see IHttpHelper#getHost()
     */
    @Override
    public String getHost() {
        // The port is always appended, even a default one: server name host with port 443 gives
        // host:443.
        return mRequest.getServerName() + ':' + mRequest.getServerPort();
    }

    /**
     * @see IHttpHelper#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        InputStream stream = null;
        try {
            // Any exception, IOException included, is rethrown unchecked as
            // ServicesPlatformException. getOutputStream and getWriter follow the same pattern.
            stream = mRequest.getInputStream();
        }
        catch (Exception e) {
            throw new ServicesPlatformException(e);
        }
        return stream;
    }

    /**
     * @see IHttpHelper#getIntParameter(java.lang.String, int)
     */
    @Override
    public int getIntParameter(String pName, int pDefaultValue) {

        // Missing or unparseable values fall back to the default. For example, 12 gives 12, while
        // 12a, or a number above Integer.MAX_VALUE, gives pDefaultValue.
        String stringValue = getParameter(pName);
        if (stringValue == null) {
            return pDefaultValue;
        }
        try {
            return Integer.parseInt(stringValue);
        }
        catch (NumberFormatException e) {
            return pDefaultValue;
        }
    }

    public Log getLog() {
        return sLog;
    }

     /**
     * {@inheritDoc}
     * @see IHttpHelper#getOrganizationId()
     */
     @Override
    public String getOrganizationId() {
         // The organization comes from OrgUtils' current org, not from the request, and is null
         // when there isn't one.
         IOrg currentOrg = OrgUtils.getCurrentOrg();
         if (currentOrg!=null) {
             return currentOrg.getOrgId();
         } else {
             return null;
         }
    }

    /**
     * @see IHttpHelper#getOutputStream()
     */
    @Override
    public OutputStream getOutputStream() {
        OutputStream stream = null;
        try {
            // Per the servlet API, a response's output stream and its writer exclude each other,
            // so use either this or getWriter.
            stream = mResponse.getOutputStream();
        }
        catch (Exception e) {
            throw new ServicesPlatformException(e);
        }
        return stream;
    }

    /**
     * @see IHttpHelper#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String pParmName) {
        return mRequest.getParameter(pParmName);
    }

    /**
     * @see IHttpHelper#getParameters()
     */
    @Override
    public Map<String,String> getParameters(){
        // Only the first value of a repeated parameter is kept, because getParameter returns the
        // first value.
        Map<String,String> result = new HashMap<String, String>();
        Enumeration<String> parameterNames = this.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String name = parameterNames.nextElement();
            result.put(name, this.getParameter(name));
        }
        return result;
    }

    /**
     * @see IHttpHelper#getParameterNames()
     */
    @SuppressWarnings("unchecked")
    @Override
    public Enumeration<String> getParameterNames() {
        return mRequest.getParameterNames();
    }

    /**
     * @see IHttpHelper#getParameterValues(java.lang.String)
     */
    @Override
    public String[] getParameterValues(String pParmName) {
        return mRequest.getParameterValues(pParmName);
    }

    /**
     * @see IHttpHelper#getProtocol()
     */
    @Override
    public String getProtocol() {
        return mRequest.getScheme();
    }

    /**
     * @see IHttpHelper#getRequestMethod()
     */
    @Override
    public String getRequestMethod() {
        return mRequest.getMethod();
    }

    /**
     * @see IHttpHelper#getRequestURI()
     */
    @Override
    public String getRequestURI() {
        return mRequest.getRequestURI();
    }

    /**
     * @see IHttpHelper#getRequestURL()
     */
    @Override
    public String getRequestURL() {
        StringBuffer result = mRequest.getRequestURL();
        return result.toString();
    }

    /**
     * @see IHttpHelper#getURLVar(int)
     */
    @Override
    public String getURLVar(int pPosition) {

        // Retrieve the URL information
        String pathInfo = mRequest.getPathInfo();

        // If the path information string is null or a URL index value of less than zero is specified
        // then return null.
        if (pathInfo == null || pPosition < 0 ) { return null; }

        // A leading slash makes split produce an empty first element, so the index shifts by one.
        // Path info /abc/def with position 0 reads element 1, which is abc.
        if (pathInfo.startsWith("/")){
            pPosition +=1;
        }

            // Positions past the end, or segments that are only whitespace, give null. split drops
            // trailing empty strings, so /abc/ has no segment at position 1.
            String[] urlVars = pathInfo.split("/");

        // If the specified index is within the bounds of the split path values and the value is not empty
        // then return the value. Otherwise return null.
        return urlVars != null && urlVars.length > pPosition && urlVars[pPosition].trim().length() != 0 ? urlVars[pPosition] : null;
    }

    /**
     * {@inheritDoc}
     * @see IHttpHelper#getUser()
     */
    @Override
    public String getUser() {
        return mRequest.getRemoteUser();
    }

    /**
     * {@inheritDoc}
     * @see IHttpHelper#getIUser()
     */
    @Override
    public IUser getIUser() {
        // Read from a thread-local slot, not from the request. getLoggedInUser reads a request
        // attribute instead.
        return ThreadLocalStorage.getThreadLocal("NitroCurrentUser", IUser.class);
    }

    /**
     * @see IHttpHelper#getWriter()
     */
    @Override
    public PrintWriter getWriter() {
        PrintWriter writer = null;
        try {
            writer = mResponse.getWriter();
        }
        catch (Exception e) {
            throw new ServicesPlatformException( e);
        }
        return writer;
    }

    /**
     * @see IHttpHelper#isSecurityEnabled()
     */
    @Override
    public boolean isSecurityEnabled() {
        // A constant true, regardless of the request or configuration.
        return true;
    }

    /**
     * @see IHttpHelper#removeAttribute(java.lang.String)
     */
    @Override
    public void removeAttribute(String pAttributeName) {
        mRequest.removeAttribute(pAttributeName);
    }

    /**
     * @see IHttpHelper#setAttribute(java.lang.String, java.lang.Object)
     */
    @Override
    public void setAttribute(String pAttributeName, Object pAttributeValue) {
        mRequest.setAttribute(pAttributeName, pAttributeValue);
    }

    /**
     * @see IHttpHelper#setContentLength(int)
     */
    @Override
    public void setContentLength(int pContentLength) {
        mResponse.setContentLength(pContentLength);
    }

    /**
     * @see IHttpHelper#setContentType(java.lang.String)
     */
    @Override
    public void setContentType(String pContentType) {
        mResponse.setContentType(pContentType);
    }

    /**
     * @see IHttpHelper#setDateHeader(java.lang.String, long)
     */
    @Override
    public void setDateHeader(String pHeaderName, long date) {
        mResponse.setDateHeader(pHeaderName, date);
    }

    /**
     * @see IHttpHelper#setHeader(java.lang.String, java.lang.String)
     */
    @Override
    public void setHeader(String pHeaderName, String pValue) {
        mResponse.setHeader(pHeaderName, pValue);
    }

    /**
     * @see IHttpHelper#setStatus(int)
     */
    @Override
    public void setStatus(int pStatus) {
        mResponse.setStatus(pStatus);
    }

    /**
     * The target is appended to the context path: context /app and target /home give /app/home.
     * The target therefore needs its own leading slash.
     */
    public void sendRedirectToLocalTarget(String pTarget) throws IOException {
     // The redirect URL needs to be encoded
        mResponse.sendRedirect(mResponse.encodeRedirectURL(mRequest.getContextPath().concat(pTarget)));
    }


    /**
     * The target is "<field>_<uuid>_tmp" inside the store folder. Comparing canonical paths rejects field
     * names such as "../x" that resolve outside it. The trailing separator keeps a sibling such as
     * "uploads2" from matching "uploads".
     */
    private static File resolveUploadFile(File pStoreLocation, String pFieldName) throws IOException {
        File uploadedFile = new File(pStoreLocation, pFieldName + "_" + UuidUtilities.getShortUuid() + "_tmp");
        String basePath = pStoreLocation.getCanonicalPath() + File.separator;
        if (!uploadedFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid upload field name: " + pFieldName);
        }
        return uploadedFile;
    }

    /**
     * The name is lower-cased before lookup, so FILE.PDF and file.pdf map alike. A part without a
     * name looks up null.
     */
    private String determineContentType(MimeTypeRegistry pMimeTypeRegistry, FileItem item) {
        String fileName = item.getName();
        return pMimeTypeRegistry.lookupMimeType( fileName != null ? fileName.toLowerCase() : null );
    }

    @Override
    public IUser getLoggedInUser() {
        // Comes from a request attribute, unlike getIUser, which reads thread-local storage. The
        // cast fails if the attribute holds another type.
        return (IUser)mRequest.getAttribute("NitroInternalUser");
    }

}
