/*
 * Servlet that forwards GET, PUT, POST and DELETE requests to an ApplicationFilesService, wrapping
 * each request and response pair in a ServletHttpHelper so the service works only with
 * IHttpHelper. The service is a LocalApplicationFilesService built once in init from the injected
 * NitroConfig and MimeTypeRegistry. Both setters must therefore run before the container calls
 * init, and a setter call made after init does not reach the service that was already built.
 */
package com.ibm.form.nitro.servlet;

import com.ibm.form.nitro.service.application.files.ApplicationFilesService;
import com.ibm.form.nitro.service.application.files.local.LocalApplicationFilesService;
import com.ibm.form.nitro.service.config.NitroConfig;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.platform.service.framework.util.MimeTypeRegistry;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.servlet.ServletHttpHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplicationFilesServlet extends HttpServlet
{

	private static final long serialVersionUID = -753512037383449112L;

	private transient IFreedomConnectionFactory connFactory;

	/**
	 * Built in init and shared by every request this servlet instance handles; being transient, it
	 * is not kept when the servlet is serialized.
	 */
	private transient ApplicationFilesService wrappedService;

	/**
	 * The mime type registry
	 */
	protected transient MimeTypeRegistry mMimeTypeRegistry;

	/**
	 * The nitro config
	 */
	private NitroConfig mNitroConfig;

	/**
	 * @return the connFactory
	 */
	public IFreedomConnectionFactory getConnectionFactory()
	{
		return connFactory;
	}

	/**
	 * @param pConnFactory the connFactory to set
	 */
	public void setConnectionFactory(IFreedomConnectionFactory pConnFactory)
	{
		this.connFactory = pConnFactory;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init()
	 */
	@Override
	public void init() throws ServletException
	{

		super.init();

		// Reads mNitroConfig at this moment, so the config must already be injected; init runs
		// once, and the same service then serves all later requests.
		wrappedService = new LocalApplicationFilesService(mNitroConfig);
		// Passes the registry as it stands now; calling setMimeTypeRegistry after init only
		// changes this servlet's field, not what the service was given.
		wrappedService.setMimeTypeRegistry(mMimeTypeRegistry);

	}

	/**
	 * Injected the mime type registry
	 * 
	 * @param pMimeTypeRegistry The mime type registry
	 */
	public void setMimeTypeRegistry(MimeTypeRegistry pMimeTypeRegistry)
	{
		mMimeTypeRegistry = pMimeTypeRegistry;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException,
	IOException
	{

		// A new helper is made on each call and bound to just this request and response, so
		// nothing per request is kept on the servlet between calls.
		IHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResponse);

		wrappedService.onGET(httpHelper);

	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPut(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException,
	IOException
	{

		IHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResponse);

		// Same delegation as doGet, routed to the service's PUT handler.
		wrappedService.onPUT(httpHelper);

	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException,
	IOException
	{

		IHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResponse);

		wrappedService.onPOST(httpHelper);

	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doDelete(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException,
	IOException
	{

		IHttpHelper httpHelper = new ServletHttpHelper(pRequest, pResponse);

		// Same delegation as doGet, routed to the service's DELETE handler.
		wrappedService.onDELETE(httpHelper);

	}

	/**
	 * Injected the nitro config
	 * 
	 * @param pNitroConfig The nitro config
	 */
	public void setNitroConfig(NitroConfig pNitroConfig)
	{
		mNitroConfig = pNitroConfig;
	}

}
