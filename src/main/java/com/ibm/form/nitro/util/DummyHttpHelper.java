/*
 * Stands in for an IHttpHelper when there is no real HTTP request: it answers identity questions
 * from values supplied at construction or through setters, and keeps request attributes in a
 * per-instance map. getUser, getIUser and getOrganizationId return the stored user name, user
 * object and the organization's id, and getParameter returns null for any name. Every other
 * request and response member throws NotImplementedException, so a caller that reaches one of them
 * gets that exception rather than a default value. The user name, user object and organization are
 * held separately, and nothing keeps them consistent with one another.
 */
package com.ibm.form.nitro.util;

import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.model.IOrg;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.web.IFileUploadedFieldPolicy;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.freedom.FreedomException;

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

public class DummyHttpHelper implements IHttpHelper {



    /**
     * Backs getAttribute, setAttribute and removeAttribute. Attributes live only as long as this
     * instance. Because it is a HashMap, null names and null values are accepted.
     */
    private Map<String, Object> mAttributeMap = new HashMap<String, Object>();
    /**
     * Returned as-is by getUser. It stays null until the three-argument constructor or
     * setDummyUser supplies it.
     */
    private String mDummyUser = null;
    /**
     * Returned as-is by getIUser. It is independent of mDummyUser, so the two can describe
     * different users if they are set separately.
     */
    private IUser mDummyUserObj = null;
    /**
     * Read only by getOrganizationId. There is no setter, so only the three-argument constructor
     * can supply it; after the no-argument constructor it stays null.
     */
    private IOrg mDummyOrg = null;

    /**
     * Leaves the user name, user object and organization null. The attribute methods still work,
     * but getOrganizationId will throw a NullPointerException because no organization is set.
     */
    public DummyHttpHelper(){

    }

    /**
     * Stores the three references as given, with no null checks. Null arguments surface later,
     * when the matching getter is used.
     */
    public DummyHttpHelper(String pDummyUser, IUser pDummyUserObj, IOrg pDummyOrg){
        mDummyUser = pDummyUser;
        mDummyUserObj = pDummyUserObj;
        mDummyOrg = pDummyOrg;
    }

    /**
     * Can be called at any time to change what getUser returns; null is accepted and read back as
     * null.
     */
    public void setDummyUser(String pDummyUser){
        mDummyUser = pDummyUser;
    }

    /**
     * Replaces only the object returned by getIUser; the name returned by getUser is left
     * unchanged.
     */
    public void setDummyIUser(IUser pDummyUserObj){
        mDummyUserObj = pDummyUserObj;
    }

    @Override
    public Object getAttribute(String pAttributeName) {
        // A name that was never set, or was removed, reads as null. That is indistinguishable from
        // a name explicitly set to null.
        return mAttributeMap.get(pAttributeName);
    }

    @Override
    public void setAttribute(String pAttributeName, Object pAttributeValue) {
        // Putting an existing name replaces its previous value, so each name holds at most one
        // value.
        mAttributeMap.put(pAttributeName, pAttributeValue);
    }

    @Override
    public void removeAttribute(String pAttributeName) {
        // Removing a name that is not present does nothing and raises no error.
        mAttributeMap.remove(pAttributeName);
    }

    @Override
    public String getQueryString() {
        throw new NotImplementedException();
    }

    @Override
    public String getBaseURL() {
        throw new NotImplementedException();
    }

    @Override
    public void setContentLength(int pContentLength) {
        throw new NotImplementedException();
    }

    @Override
    public void setContentType(String pContentType) {
        throw new NotImplementedException();
    }

    @Override
    public String getContextRoot() {
        throw new NotImplementedException();
    }

    @Override
    public String getCookie(String pCookieName) {
        throw new NotImplementedException();
    }

    @Override
    public List<FileInfo> getFilesUploaded(MimeTypeRegistry pMimeTypeRegistry,
            IFileValidator pFileValidator) {
        throw new NotImplementedException();
    }

    @Override
    public FileInfo getFileUploaded(IFileUploadedFieldPolicy pPolicy, MimeTypeRegistry pMimeTypeRegistry,
            IFileValidator pFileValidator) {
        throw new NotImplementedException();
    }

    @Override
    public String getHeader(String pHeaderName) {
        throw new NotImplementedException();
    }

    @Override
    public long getDateHeader(String pHeaderName) {
        throw new NotImplementedException();
    }

    @Override
    public void setHeader(String pHeaderName, String pValue) {
        throw new NotImplementedException();
    }

    @Override
    public void setDateHeader(String pHeaderName, long pDate) {
        throw new NotImplementedException();
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        throw new NotImplementedException();
    }

    @Override
    public String getHost() {
        throw new NotImplementedException();
    }

    @Override
    public String getOrganizationId() {
        // Dereferences the stored organization directly. When it is null, as after the no-argument
        // constructor, this throws NullPointerException instead of returning null.
        return mDummyOrg.getOrgId();
    }

    @Override
    public String getParameter(String pParmName) {
        // Every parameter reads as absent here. By contrast, getParameters, getParameterValues,
        // getIntParameter and getParameterNames throw instead of reporting absence, so code
        // relying on parameters must use only this method.
        return null;
    }

    @Override
    public Map<String, String> getParameters() {
        throw new NotImplementedException();
    }

    @Override
    public String[] getParameterValues(String pParmName) {
        throw new NotImplementedException();
    }

    @Override
    public int getIntParameter(String pParamName, int pDefaultValue) {
        throw new NotImplementedException();
    }

    @Override
    public Enumeration<String> getParameterNames() {
        throw new NotImplementedException();
    }

    @Override
    public String getProtocol() {
        throw new NotImplementedException();
    }

    @Override
    public String getRequestMethod() {
        throw new NotImplementedException();
    }

    @Override
    public String getRequestURI() {
        throw new NotImplementedException();
    }

    @Override
    public String getRequestURL() {
        throw new NotImplementedException();
    }

    @Override
    public boolean isSecurityEnabled() {
        throw new NotImplementedException();
    }

    @Override
    public void setStatus(int pStatus) {
        throw new NotImplementedException();
    }

    @Override
    public InputStream getInputStream() {
        throw new NotImplementedException();
    }

    @Override
    public OutputStream getOutputStream() {
        throw new NotImplementedException();
    }

    @Override
    public PrintWriter getWriter() {
        throw new NotImplementedException();
    }

    @Override
    public String getUser() {
        // Returns whatever name was last given by the constructor or setDummyUser, including null.
        return mDummyUser;
    }

    @Override
    public IUser getIUser() {
        // Returns the stored user object. getLoggedInUser does not fall back to this value; it
        // throws.
        return mDummyUserObj;
    }

    @Override
    public Entry parsePayload() {
        throw new NotImplementedException();
    }

    @Override
    public Element parsePayloadAsEntryOrFeed() {
        throw new NotImplementedException();
    }

    @Override
    public String readPayload() {
        throw new NotImplementedException();
    }

    @Override
    public void sendBytes(byte[] pContent) {
        throw new NotImplementedException();
    }

    @Override
    public void sendFile(IStorageFile pFile) {
        throw new NotImplementedException();
    }

    @Override
    public void sendFile(IStorageFile pFile, String pFileName) {
        throw new NotImplementedException();
    }

    @Override
    public void sendFile(InputStream pInputStream, int pLength, String pFileName,
            String pContentType, boolean isAttachment) {
        throw new NotImplementedException();
    }

    @Override
    public void sendDocument(Document<?> pDoc) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendDocumentInJson(Document<?> pDoc) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendDocumentInJson(Document<?> pDoc, String pPrefix, String pPostfix) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendDocumentInJsonAsHtml(Document<?> pDoc, String pPrefix, String pPostfix) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendEntry(Entry pEntry) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendEntry(Entry pEntry, String pLocationURI) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendEntryInJson(Entry pEntry) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendEntryInJson(Entry pEntry, String pPrefix, String pPostfix) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendEntryInJsonAsHtml(Entry pEntry, String pPrefix, String pPostfix) throws IOException {
        throw new NotImplementedException();
    }

    @Override
    public void sendObjectInJson(Object pObject) throws FreedomException {
        throw new NotImplementedException();
    }

    @Override
    public void sendText(String pText) {
        throw new NotImplementedException();
    }

    @Override
    public void sendText(String pText, String pContentType) {
        throw new NotImplementedException();
    }

    @Override
    public void sendTextInCommentedJson(String pText) {
        throw new NotImplementedException();
    }

    @Override
    public void sendTextInJson(String pText) {
        throw new NotImplementedException();
    }

    @Override
    public void sendError(String pMethod, Throwable pEx, int pStatus) {
        throw new NotImplementedException();
    }

    @Override
    public void sendError(String pMethod, String pMsg, Throwable pEx, int pStatus) {
        throw new NotImplementedException();
    }

    @Override
    public void sendError(String pMethod, String pMessageKey, String[] pMessageValues,
            String pActionKey, String[] pActionValues, Throwable pEx, int pStatus) {
        throw new NotImplementedException();
    }

    @Override
    public void sendStatus(int pStatus, String pMsg) {
        throw new NotImplementedException();
    }

    @Override
    public void sendUnexpectedURIError(String pUri) {
        throw new NotImplementedException();
    }

    /**
     * Unlike getIUser, this does not return the stored user object, so code that asks for the
     * logged-in user gets an exception.
     */
    @Override
    public IUser getLoggedInUser() {
        throw new NotImplementedException();
    }

    @Override
    public String getURLVar(int pPosition) {
        throw new NotImplementedException();
    }

}
