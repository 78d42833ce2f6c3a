/*
 * Gives services one view of an HTTP exchange: the request's attributes, headers, cookies,
 * parameters, payload and uploaded files, the user behind it, and the ways to answer, from setting
 * headers and status to sending bytes, files, Atom documents, JSON and errors. Upload handling is
 * split in two: IFileValidator rules on each file's type and size, and IFileUploadedFieldPolicy
 * takes the plain fields sent beside the file. The URL methods split the address at different
 * points: getBaseURL gives the server root, getContextRoot gives the application's root, and
 * getURLVar gives single segments after the servlet path.
 */
package com.ibm.form.nitro.service.web;

import com.ibm.form.nitro.service.data.FileInfo;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.freedom.FreedomException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;

/**
 * One HTTP request and its response, as the services and the application handlers see them,
 * whether they run in a servlet, behind a REST resource or inside another call.
 */
public interface IHttpHelper
{

    /**
     * Decides which uploaded files are accepted.
     */
    interface IFileValidator
    {
        /**
         * pExtension is the uploaded file's extension, and a validator answers from it alone.
         */
        boolean isValidType(String pExtension);

        /**
         * Size is judged together with the extension, so one validator can apply a different limit
         * to each type.
         */
        boolean isValidSize(String pExtension, long pSize);

        /** Called for a file of a type that is not valid; it may throw to refuse the upload. */
        void handleInvalidType(String pName, String pExtension);

        /** Called for a file that is too large; it may throw to refuse the upload. */
        void handleInvalidSize(String pName, String pExtension, long pSize);
    }

    Object getAttribute(String pAttributeName);

    void setAttribute(String pAttributeName, Object pAttributeValue);

    void removeAttribute(String pAttributeName);

    String getQueryString();

    /** The URL of the server's root, ending with "/". */
    String getBaseURL();

    void setContentLength(int pContentLength);

    void setContentType(String pContentType);

    String getContextRoot();

    String getCookie(String pCookieName);

    /**
     * Returns every file of a multipart request, each passed through pFileValidator first.
     */
    List<FileInfo> getFilesUploaded(MimeTypeRegistry pMimeTypeRegistry, IFileValidator pFileValidator);

    /**
     * The single-file form also hands each plain form field to pPolicy, so the returned FileInfo
     * carries values sent beside the file.
     */
    FileInfo getFileUploaded(IFileUploadedFieldPolicy pPolicy, MimeTypeRegistry pMimeTypeRegistry, IFileValidator pFileValidator);

    String getHeader(String pHeaderName);

    long getDateHeader(String pHeaderName);

    void setHeader(String pHeaderName, String pValue);

    void setDateHeader(String pHeaderName, long pDate);

    Enumeration<String> getHeaderNames();

    String getHost();

    String getOrganizationId();

    String getParameter(String pParmName);

    Map<String, String> getParameters();

    String[] getParameterValues(String pParmName);

    int getIntParameter(String pParamName, int pDefaultValue);

    Enumeration<String> getParameterNames();

    String getProtocol();

    String getRequestMethod();

    String getRequestURI();

    String getRequestURL();

    boolean isSecurityEnabled();

    void setStatus(int pStatus);

    InputStream getInputStream();

    OutputStream getOutputStream();

    PrintWriter getWriter();

    /** The login id of the request's principal, or null. */
    String getUser();

    /** The user of the request, or null when it has none. */
    IUser getIUser();

    Entry parsePayload();

    Element parsePayloadAsEntryOrFeed();

    String readPayload();

    void sendBytes(byte[] pContent);

    void sendFile(IStorageFile pFile);

    void sendFile(IStorageFile pFile, String pFileName);

    void sendFile(InputStream pInputStream, int pLength, String pFileName, String pContentType, boolean isAttachment);

    void sendDocument(Document<?> pDoc) throws IOException;

    void sendDocumentInJson(Document<?> pDoc) throws IOException;

    void sendDocumentInJson(Document<?> pDoc, String pPrefix, String pPostfix) throws IOException;

    void sendDocumentInJsonAsHtml(Document<?> pDoc, String pPrefix, String pPostfix) throws IOException;

    void sendEntry(Entry pEntry) throws IOException;

    void sendEntry(Entry pEntry, String pLocationURI) throws IOException;

    void sendEntryInJson(Entry pEntry) throws IOException;

    void sendEntryInJson(Entry pEntry, String pPrefix, String pPostfix) throws IOException;

    void sendEntryInJsonAsHtml(Entry pEntry, String pPrefix, String pPostfix) throws IOException;

    void sendObjectInJson(Object pObject) throws FreedomException;

    void sendText(String pText);

    void sendText(String pText, String pContentType);

    void sendTextInCommentedJson(String pText);

    void sendTextInJson(String pText);

    void sendError(String pMethod, Throwable pEx, int pStatus);

    void sendError(String pMethod, String pMsg, Throwable pEx, int pStatus);

    void sendError(String pMethod, String pMessageKey, String[] pMessageValues, String pActionKey, String[] pActionValues, Throwable pEx, int pStatus);

    void sendStatus(int pStatus, String pMsg);

    /** Answers 404 for a URI the service does not serve. */
    void sendUnexpectedURIError(String pUri);

    IUser getLoggedInUser();

    /** The segment of the request path at pPosition after the servlet path, counted from 0; null past the end. */
    String getURLVar(int pPosition);
}
