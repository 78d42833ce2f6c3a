/*
 * Wraps another IHttpHelper for use inside a call-form servlet. All request reads and all response
 * writes go straight to the wrapped helper. The five error and status methods are empty, so errors
 * are left to the servlet that made the call. getRequestMethod always answers POST, whatever the
 * wrapped request used.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.service.data.FileInfo;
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
import java.util.List;
import java.util.Map;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;

public class CallFormServletHttpHelperWrapper implements IHttpHelper
{

	/**
	 * The helper every delegating method forwards to. The constructor does not check it for null,
	 * so a null here fails on the first delegated call.
	 */
	private IHttpHelper theHelper;



	/**
	 * Creates an object that wraps the given IHttpHelper.
	 * 
	 * @param pHelper
	 *                   The IHttpHelper that the calls are delegated to
	 */
	public CallFormServletHttpHelperWrapper(IHttpHelper pHelper)
	{
		super();
		this.theHelper = pHelper;
	}

	@Override
	public void sendError(String pPath, String pMessageKey, String[] pMsgParams, String pActionKey, String[] pActionParams, Throwable pCause, int pHttpStatus)
	{
		/*
		 * We don't send an error back in a call form servlet, any errors are handled in the original servlet.
		 */
	}
	
	@Override
	public void sendError(String pPath, String pMsg, Throwable pCause, int pHttpStatus)
	{
		/*
		 * See sendError above.
		 */
	}
	
	@Override
	public void sendError(String pPath, Throwable e, int pHttpStatus)
	{
		/*
		 * See sendError above.
		 */
	}

	/**
	 * Unlike setStatus further down, this sends nothing, so a status code and message reported
	 * through this method never reach the response.
	 */
	@Override
	public void sendStatus(int pHttpStatus, String pMsg)
	{
		/*
		 * See sendError above.
		 */
	}

	/**
	 * No error body or status is written for an unexpected URI, so the caller has to notice the
	 * condition itself.
	 */
	@Override
	public void sendUnexpectedURIError(String pBaseURL)
	{
		/*
		 * See sendError above.
		 */
	}

	/**
	 * Attributes are read and written on the wrapped helper. A value set through this wrapper is
	 * therefore visible to the calling servlet through its own helper, and the reverse also holds.
	 */
	@Override
	public Object getAttribute(String pName)
	{
		return theHelper.getAttribute(pName);
	}

	@Override
	public String getBaseURL()
	{
		return theHelper.getBaseURL();
	}

	@Override
	public String getContextRoot()
	{
		return theHelper.getContextRoot();
	}

	@Override
	public String getCookie(String pName)
	{
		return theHelper.getCookie(pName);
	}

	@Override
	public long getDateHeader(String pFieldName)
	{
		return theHelper.getDateHeader(pFieldName);
	}
	
	/**
	 * Upload handling is delegated unchanged, so uploaded files are read from the wrapped
	 * request's body.
	 */
	@Override
	public List<FileInfo> getFilesUploaded(MimeTypeRegistry pMimeTypeRegistry, IFileValidator pFileValidator) {
		return theHelper.getFilesUploaded(pMimeTypeRegistry, pFileValidator);
	}
	
	@Override
	public FileInfo getFileUploaded(IFileUploadedFieldPolicy pFieldPolicy, MimeTypeRegistry pMimeTypeRegistry, IFileValidator pFileValidator) {
		return theHelper.getFileUploaded(pFieldPolicy, pMimeTypeRegistry, pFileValidator);
	}

	@Override
	public String getHeader(String pName)
	{
		return theHelper.getHeader(pName);
	}

	@Override
	public Enumeration<String> getHeaderNames()
	{
		return theHelper.getHeaderNames();
	}

	@Override
	public String getHost()
	{
		return theHelper.getHost();
	}

	/**
	 * Both readers take their data from the wrapped helper's request body.
	 */
	@Override
	public InputStream getInputStream()
	{
		return theHelper.getInputStream();
	}

	@Override
	public int getIntParameter(String pName, int pDefault)
	{
		return theHelper.getIntParameter(pName, pDefault);
	}

	@Override
	public IUser getIUser()
	{
		return theHelper.getIUser();
	}
	
	@Override
	public IUser getLoggedInUser()
	{
		return theHelper.getLoggedInUser();
	}
	
	@Override
	public String getOrganizationId()
	{
		return theHelper.getOrganizationId();
	}

	/**
	 * Output methods write to the wrapped response. Content sent here shares that response with
	 * whatever the calling servlet writes.
	 */
	@Override
	public OutputStream getOutputStream()
	{
		return theHelper.getOutputStream();
	}

	@Override
	public String getParameter(String pName)
	{
		return theHelper.getParameter(pName);
	}

	@Override
	public Enumeration<String> getParameterNames()
	{
		return theHelper.getParameterNames();
	}

	@Override
	public Map<String, String> getParameters()
	{
		return theHelper.getParameters();
	}

	@Override
	public String[] getParameterValues(String pName)
	{
		return theHelper.getParameterValues(pName);
	}

	@Override
	public String getProtocol()
	{
		return theHelper.getProtocol();
	}

	@Override
	public String getQueryString()
	{
		return theHelper.getQueryString();
	}

	/**
	 * Code that picks its behaviour from the request method always takes the POST branch when
	 * handed this wrapper.
	 */
	@Override
	public String getRequestMethod()
	{
		// This always needs to be a POST request.
		return "POST";
	}

	@Override
	public String getRequestURI()
	{
		return theHelper.getRequestURI();
	}

	@Override
	public String getRequestURL()
	{
		return theHelper.getRequestURL();
	}

	/**
	 * The index starts at 0 and is passed on without change.
	 */
	@Override
	public String getURLVar(int pSequenceStartingAt0)
	{
		return theHelper.getURLVar(pSequenceStartingAt0);
	}

	@Override
	public String getUser()
	{
		return theHelper.getUser();
	}

	@Override
	public PrintWriter getWriter()
	{
		return theHelper.getWriter();
	}

	@Override
	public boolean isSecurityEnabled()
	{
		return theHelper.isSecurityEnabled();
	}

	@Override
	public Entry parsePayload()
	{
		return theHelper.parsePayload();
	}

	@Override
	public Element parsePayloadAsEntryOrFeed()
	{
		return theHelper.parsePayloadAsEntryOrFeed();
	}

	@Override
	public String readPayload()
	{
		return theHelper.readPayload();
	}

	@Override
	public void removeAttribute(String pAttributeName)
	{
		theHelper.removeAttribute(pAttributeName);
	}

	/**
	 * All send methods below pass through. Only the error and status methods above are suppressed.
	 */
	@Override
	public void sendBytes(byte[] pContent)
	{
		theHelper.sendBytes(pContent);
	}

	@Override
	public void sendDocument(Document<?> pDoc)
			throws IOException
	{
		theHelper.sendDocument(pDoc);
	}

	@Override
	public void sendDocumentInJson( Document<?> pDoc, String pOpeningTag, String pClosingTag )
			throws IOException
	{
		 theHelper.sendDocumentInJson(pDoc, pOpeningTag, pClosingTag);
	}

	@Override
	public void sendDocumentInJson(Document<?> pDoc)
			throws IOException
	{
		theHelper.sendDocumentInJson(pDoc);
	}

	@Override
	public void sendDocumentInJsonAsHtml(Document<?> pDoc, String pOpeningTag, String pClosingTag)
			throws IOException
	{
		theHelper.sendDocumentInJsonAsHtml(pDoc, pOpeningTag, pClosingTag);
	}

	@Override
	public void sendEntry(Entry pEntry, String pLocation)
			throws IOException
	{
		theHelper.sendEntry(pEntry, pLocation);
	}

	@Override
	public void sendEntry( Entry pEntry )
			throws IOException
	{
		theHelper.sendEntry(pEntry);
	}

	@Override
	public void sendEntryInJson(Entry pEntry, String pOpeningTag, String pClosingTag)
			throws IOException
	{
		theHelper.sendEntryInJson(pEntry, pOpeningTag, pClosingTag);
	}

	@Override
	public void sendEntryInJson(Entry pEntry)
			throws IOException
	{
		theHelper.sendEntryInJson(pEntry);
	}

	@Override
	public void sendEntryInJsonAsHtml(Entry pEntry, String pOpeningTag, String pClosingTag)
			throws IOException
	{
		theHelper.sendEntryInJsonAsHtml(pEntry, pOpeningTag, pClosingTag);
	}

	@Override
	public void sendFile(IStorageFile pAttachmentFile, String pFileName)
	{
		theHelper.sendFile(pAttachmentFile, pFileName);
	}

	@Override
	public void sendFile(IStorageFile pFile)
	{
		theHelper.sendFile(pFile);
	}

	@Override
	public void sendFile( InputStream pStream, int pStreamLength, String pFilename, String pContentType, boolean pAttachment)
	{
		theHelper.sendFile(pStream, pStreamLength, pFilename, pContentType, pAttachment);
	}

	/**
	 * This is the only send method that declares FreedomException, which it lets pass from the
	 * wrapped helper.
	 */
	@Override
	public void sendObjectInJson( Object pObject )
		throws FreedomException
	{
		theHelper.sendObjectInJson(pObject);
	}

	@Override
	public void sendText(String pContents, String pContentType)
	{
		theHelper.sendText(pContents, pContentType);
	}

	@Override
	public void sendText(String pContents)
	{
		theHelper.sendText(pContents);
	}

	@Override
	public void sendTextInCommentedJson(String pContents)
	{
		theHelper.sendTextInCommentedJson(pContents);
	}

	@Override
	public void sendTextInJson(String pContents)
	{
		theHelper.sendTextInJson(pContents);
	}

	@Override
	public void setAttribute(String pAttributeName, Object pAttributeValue)
	{
		theHelper.setAttribute(pAttributeName, pAttributeValue);
	}

	@Override
	public void setContentLength(int pLength)
	{
		theHelper.setContentLength(pLength);
	}

	@Override
	public void setContentType(String pContentType)
	{
		theHelper.setContentType(pContentType);
	}

	@Override
	public void setDateHeader(String pFieldName, long pDateToSet)
	{
		theHelper.setDateHeader(pFieldName, pDateToSet);
	}

	@Override
	public void setHeader(String pName, String pValue)
	{
		theHelper.setHeader(pName, pValue);
	}

	/**
	 * Passes through, so a status set with setStatus still reaches the response even though
	 * sendStatus above does not.
	 */
	@Override
	public void setStatus(int pStatus)
	{
		theHelper.setStatus(pStatus);
	}	
}
