/*
 * Adapts one JAX-RS request to the IHttpHelper interface, so code written against that interface
 * can run inside a REST resource. Request data comes from the UriInfo and RESTHttpHeaders given to
 * the constructor, caller identity comes from the given org and user, and a private map backs the
 * attribute methods. All other operations, including response writing, payload parsing, uploads,
 * cookies and most header and parameter access, throw NotImplementedException. That exception is
 * unchecked, so such a call compiles and fails only at runtime. Each instance holds the state of
 * one request, and its attribute map is an unsynchronized HashMap.
 */
package com.ibm.form.nitro.endpoints.data;

import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.web.IFileUploadedFieldPolicy;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.form.platform.service.rest.jaxrs.RESTHttpHeaders;
import com.ibm.freedom.FreedomException;
import javax.ws.rs.core.UriInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.commons.lang.NotImplementedException;

/**
 * Implements {@link IHttpHelper} on top of REST request data. Unsupported
 * methods throw {@link NotImplementedException}.
 * 
 */
public class RESTHttpHelperWrapper implements IHttpHelper {
	
	/*------------------------------
	 * Members
	 *------------------------------*/
	private final IOrg mOrg;
	/**
	 * This may be null: getUser checks for null before reading it, while getIUser and
	 * getLoggedInUser return it as it is.
	 */
	private final IUser mUser;
	/**
	 * The caller's flag is returned unchanged by isSecurityEnabled; nothing here looks at the
	 * request's scheme.
	 */
	private final boolean mSecuredURL;
	/**
	 * Only getHeader reads this.
	 */
	private final RESTHttpHeaders mHttpHeaders;
	/**
	 * This backs getBaseURL, getParameter, getRequestURI and getRequestURL.
	 */
	private final UriInfo mUriInfo;
	/**
	 * The attribute store starts empty for each instance and lives only as long as that instance.
	 * HashMap allows null keys and null values.
	 */
	private final Map<String, Object> mAttributes;
	
	/*------------------------------
	 * Constructors
	 *------------------------------*/
	public RESTHttpHelperWrapper(IOrg pOrg, IUser pUser, boolean pSecuredURL, RESTHttpHeaders pHttpHeaders, UriInfo pUriInfo) {
		// No argument is checked here. A null org, headers or UriInfo fails later with a
		// NullPointerException, in the first method that reads it.
		mOrg = pOrg;
		mUser = pUser;
		mSecuredURL = pSecuredURL;
		mHttpHeaders = pHttpHeaders;
		mUriInfo = pUriInfo;
		mAttributes = new HashMap<String, Object>();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getAttribute(java.lang.String)
	 *------------------------------*/
	@Override
	public Object getAttribute(String pAttributeName) {
		// Returns null both for a name that was never set and for a name set to null, so the two
		// cases cannot be told apart.
		return mAttributes.get(pAttributeName);
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#setAttribute(java.lang.String, java.lang.Object)
	 *------------------------------*/
	@Override
	public void setAttribute(String pAttributeName, Object pAttributeValue) {
		// A second call with the same name replaces the earlier value.
		mAttributes.put(pAttributeName, pAttributeValue);
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#removeAttribute(java.lang.String)
	 *------------------------------*/
	@Override
	public void removeAttribute(String pAttributeName) {
		// Removing a name that is not present changes nothing.
		mAttributes.remove(pAttributeName);
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getQueryString()
	 *------------------------------*/
	@Override
	public String getQueryString() {
		// The raw query string is not available; use getParameter to get single decoded values
		// instead.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getBaseURL()
	 *------------------------------*/
	@Override
	public String getBaseURL() {
		// The base URI is the one the JAX-RS runtime resolved for the application, returned as
		// text including scheme and host.
		return mUriInfo.getBaseUri().toString();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#setContentLength(int)
	 *------------------------------*/
	@Override
	public void setContentLength(int pContentLength) {
		// This wrapper holds no response object, so this setter and the other response setters
		// (content type, headers, date headers, status) all throw.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#setContentType(java.lang.String)
	 *------------------------------*/
	@Override
	public void setContentType(String pContentType) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getContextRoot()
	 *------------------------------*/
	@Override
	public String getContextRoot() {
		// The context root is not derived; getBaseURL is the nearest value this class provides.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getCookie(java.lang.String)
	 *------------------------------*/
	@Override
	public String getCookie(String pCookieName) {
		// Cookie access is not supported by this wrapper.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getFilesUploaded(com.ibm.form.platform.service.framework.util.MimeTypeRegistry, com.ibm.form.nitro.service.web.IHttpHelper.IFileValidator)
	 *------------------------------*/
	@Override
	public List<FileInfo> getFilesUploaded(MimeTypeRegistry pMimeTypeRegistry, IFileValidator pFileValidator) {
		// No request body is held, so uploaded files cannot be read; the single-file variant below
		// throws too.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getFileUploaded(com.ibm.form.nitro.service.web.IFileUploadedFieldPolicy, com.ibm.form.platform.service.framework.util.MimeTypeRegistry, com.ibm.form.nitro.service.web.IHttpHelper.IFileValidator)
	 *------------------------------*/
	@Override
	public FileInfo getFileUploaded(IFileUploadedFieldPolicy pPolicy, MimeTypeRegistry pMimeTypeRegistry, IFileValidator pFileValidator) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getHeader(java.lang.String)
	 *------------------------------*/
	@Override
	public String getHeader(String pHeaderName) {
		// A null result from the headers object is passed through as null, meaning the header is
		// absent. Any other value is turned into a String with toString.
		Object headerValue = mHttpHeaders.getFirstAs(pHeaderName, false);
		if (headerValue == null) {
			return null;
		}
		else {
			return headerValue.toString();
		}
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getDateHeader(java.lang.String)
	 *------------------------------*/
	@Override
	public long getDateHeader(String pHeaderName) {
		// Date parsing is not offered; the raw text of the header is available through getHeader.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#setHeader(java.lang.String, java.lang.String)
	 *------------------------------*/
	@Override
	public void setHeader(String pHeaderName, String pValue) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#setDateHeader(java.lang.String, long)
	 *------------------------------*/
	@Override
	public void setDateHeader(String pHeaderName, long pDate) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getHeaderNames()
	 *------------------------------*/
	@Override
	public Enumeration<String> getHeaderNames() {
		// Header names cannot be listed, so a caller must know the name it asks getHeader for.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getHost()
	 *------------------------------*/
	@Override
	public String getHost() {
		// The host is not returned on its own, though getBaseURL and getRequestURL include it in
		// their text.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getOrganizationId()
	 *------------------------------*/
	@Override
	public String getOrganizationId() {
		// This throws a NullPointerException if the wrapper was built with a null org.
		return mOrg.getOrgId();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getParameter(java.lang.String)
	 *------------------------------*/
	@Override
	public String getParameter(String pParmName) {
		// getQueryParameters(true) decodes the values, and getFirst keeps only the first value for
		// a name. For example, ?name=a%20b&name=c gives "a b", and a name that is not present
		// gives null.
		return mUriInfo.getQueryParameters(true).getFirst(pParmName);
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getParameters()
	 *------------------------------*/
	@Override
	public Map<String, String> getParameters() {
		// Only single-value lookup through getParameter is supported; bulk, multi-value, integer
		// and name-listing access all throw.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getParameterValues(java.lang.String)
	 *------------------------------*/
	@Override
	public String[] getParameterValues(String pParmName) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getIntParameter(java.lang.String, int)
	 *------------------------------*/
	@Override
	public int getIntParameter(String pParamName, int pDefaultValue) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getParameterNames()
	 *------------------------------*/
	@Override
	public Enumeration<String> getParameterNames() {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getProtocol()
	 *------------------------------*/
	@Override
	public String getProtocol() {
		// Neither the protocol nor the request method is available from the data this wrapper
		// holds.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getRequestMethod()
	 *------------------------------*/
	@Override
	public String getRequestMethod() {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getRequestURI()
	 *------------------------------*/
	@Override
	public String getRequestURI() {
		return mUriInfo.getRequestUri().toString();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getRequestURL()
	 *------------------------------*/
	@Override
	public String getRequestURL() {
		// The absolute path excludes the query parameters.
		return mUriInfo.getAbsolutePath().toString();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#isSecurityEnabled()
	 *------------------------------*/
	@Override
	public boolean isSecurityEnabled() {
		// This returns the constructor flag and not a check made on the current request.
		return mSecuredURL;
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#setStatus(int)
	 *------------------------------*/
	@Override
	public void setStatus(int pStatus) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getInputStream()
	 *------------------------------*/
	@Override
	public InputStream getInputStream() {
		// The request body cannot be read as a stream; readPayload and both parse methods throw as
		// well.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getOutputStream()
	 *------------------------------*/
	@Override
	public OutputStream getOutputStream() {
		// Output streams and writers are not available, since this wrapper holds no response.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getWriter()
	 *------------------------------*/
	@Override
	public PrintWriter getWriter() {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getUser()
	 *------------------------------*/
	@Override
	public String getUser() {
		// Returns the user's display name, or null when no user was supplied.
		return mUser == null ? null : mUser.getDisplayName();
	}


	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getIUser()
	 *------------------------------*/
	@Override
	public IUser getIUser() {
		// This returns the same object as getLoggedInUser, because the wrapper keeps only one
		// user.
		return mUser;
	}


	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#parsePayload()
	 *------------------------------*/
	@Override
	public Entry parsePayload() {
		// Atom payload parsing is not supported.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#parsePayloadAsEntryOrFeed()
	 *------------------------------*/
	@Override
	public Element parsePayloadAsEntryOrFeed() {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#readPayload()
	 *------------------------------*/
	@Override
	public String readPayload() {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendBytes(byte[])
	 *------------------------------*/
	@Override
	public void sendBytes(byte[] pContent) {
		// Sending methods have no response to write to, so every send variant below throws,
		// whatever its format.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendFile(com.ibm.form.nitro.service.storage.IStorageFile)
	 *------------------------------*/
	@Override
	public void sendFile(IStorageFile pFile) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendFile(com.ibm.form.nitro.service.storage.IStorageFile, java.lang.String)
	 *------------------------------*/
	@Override
	public void sendFile(IStorageFile pFile, String pFileName) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendFile(java.io.InputStream, int, java.lang.String, java.lang.String, boolean)
	 *------------------------------*/
	@Override
	public void sendFile(InputStream pInputStream, int pLength, String pFileName, String pContentType, boolean pIsAttachment) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendDocument(org.apache.abdera.model.Document)
	 *------------------------------*/
	@Override
	public void sendDocument(Document<?> pDoc) throws IOException {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendDocumentInJson(org.apache.abdera.model.Document)
	 *------------------------------*/
	@Override
	public void sendDocumentInJson(Document<?> pDoc) throws IOException {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendDocumentInJson(org.apache.abdera.model.Document, java.lang.String, java.lang.String)
	 *------------------------------*/
	@Override
	public void sendDocumentInJson(Document<?> pDoc, String pPrefix, String pPostfix) throws IOException {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendDocumentInJsonAsHtml(org.apache.abdera.model.Document, java.lang.String, java.lang.String)
	 *------------------------------*/
	@Override
	public void sendDocumentInJsonAsHtml(Document<?> pDoc, String pPrefix, String pPostfix) throws IOException {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendEntry(org.apache.abdera.model.Entry)
	 *------------------------------*/
	@Override
	public void sendEntry(Entry pEntry) throws IOException {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendEntry(org.apache.abdera.model.Entry, java.lang.String)
	 *------------------------------*/
	@Override
	public void sendEntry(Entry pEntry, String pLocationURI) throws IOException {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendEntryInJson(org.apache.abdera.model.Entry)
	 *------------------------------*/
	@Override
	public void sendEntryInJson(Entry pEntry) throws IOException {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendEntryInJson(org.apache.abdera.model.Entry, java.lang.String, java.lang.String)
	 *------------------------------*/
	@Override
	public void sendEntryInJson(Entry pEntry, String pPrefix, String pPostfix) throws IOException {
		throw new NotImplementedException();	
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendEntryInJsonAsHtml(org.apache.abdera.model.Entry, java.lang.String, java.lang.String)
	 *------------------------------*/
	@Override
	public void sendEntryInJsonAsHtml(Entry pEntry, String pPrefix, String pPostfix) throws IOException {
		throw new NotImplementedException();	
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendObjectInJson(java.lang.Object)
	 *------------------------------*/
	@Override
	public void sendObjectInJson(Object pObject) throws FreedomException {
		// Sending an object as JSON is not supported; the declared FreedomException is never
		// thrown here.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendText(java.lang.String)
	 *------------------------------*/
	@Override
	public void sendText(String pText) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendText(java.lang.String, java.lang.String)
	 *------------------------------*/
	@Override
	public void sendText(String pText, String pContentType) {
		throw new NotImplementedException();	
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendTextInCommentedJson(java.lang.String)
	 *------------------------------*/
	@Override
	public void sendTextInCommentedJson(String pText) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendTextInJson(java.lang.String)
	 *------------------------------*/
	@Override
	public void sendTextInJson(String pText) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendError(java.lang.String, java.lang.Throwable, int)
	 *------------------------------*/
	@Override
	public void sendError(String pMethod, Throwable pEx, int pStatus) {
		// Error and status reporting through the helper is not available; a resource has to report
		// failures through its own response instead.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendError(java.lang.String, java.lang.String, java.lang.Throwable, int)
	 *------------------------------*/
	@Override
	public void sendError(String pMethod, String pMsg, Throwable pEx, int pStatus) {
		throw new NotImplementedException();	
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendError(java.lang.String, java.lang.String, java.lang.String[], java.lang.String, java.lang.String[], java.lang.Throwable, int)
	 *------------------------------*/
	@Override
	public void sendError(String pMethod, String pMessageKey, String[] pMessageValues, String pActionKey, String[] pActionValues, Throwable pEx, int pStatus) {
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendStatus(int, java.lang.String)
	 *------------------------------*/
	@Override
	public void sendStatus(int pStatus, String pMsg) {
		throw new NotImplementedException();
		
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#sendUnexpectedURIError(java.lang.String)
	 *------------------------------*/
	@Override
	public void sendUnexpectedURIError(String pUri) {
		// Unexpected URI reporting throws like the other send methods.
		throw new NotImplementedException();
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getLoggedInUser()
	 *------------------------------*/
	@Override
	public IUser getLoggedInUser() {
		// Returns the same user passed to the constructor, which may be null.
		return mUser;
	}

	/*------------------------------
	 * Methods
	 * @see com.ibm.form.nitro.service.web.IHttpHelper#getURLVar(int)
	 *------------------------------*/
	@Override
	public String getURLVar(int pPosition) {
		// Positional URL variables are not extracted from the path.
		throw new NotImplementedException();
	}

}
