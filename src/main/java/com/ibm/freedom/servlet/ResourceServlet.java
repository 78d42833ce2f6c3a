/*
 * Sends resource requests to an ApplicationDataAccessService, wrapping each request and response
 * in a new ServletHttpHelper. DELETE, GET and PUT map directly to the service's onDELETE, onGET
 * and onPUT. POST is routed by the intent in the IAccessContext request attribute, so a POST can
 * act as a create, read, list, update or delete. The service is created in activate, so requests
 * that arrive before activation fail with NullPointerException.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.service.data.IAccessContext;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.freedom.service.data.ApplicationDataAccessService;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.ComponentContext;

public class ResourceServlet
	extends HttpServlet
	implements Servlet
{
	static final long serialVersionUID = 1L;

	private ApplicationDataAccessService mApplicationWrappedService; 

 
	@Override
	protected void doDelete( HttpServletRequest pRequest, HttpServletResponse pResponse )
			throws ServletException, IOException
	{
		mApplicationWrappedService.onDELETE( new ServletHttpHelper( pRequest, pResponse ) );
	}

	@Override
	protected void doGet( HttpServletRequest pRequest, HttpServletResponse pResponse )
			throws ServletException, IOException
	{
		mApplicationWrappedService.onGET( new ServletHttpHelper( pRequest, pResponse ) );
	}

	/**
	 * Example: a POST whose access context intent is UPDATE is handled by doPut, which calls onPUT
	 * with a second, fresh helper; the helper built here is used only to read the attribute. Only
	 * CREATE reaches onPOST. An intent not listed in the switch produces no call and no response
	 * body.
	 */
	@Override
	protected void doPost( HttpServletRequest pRequest, HttpServletResponse pResponse )
			throws ServletException, IOException
	{
		IHttpHelper httpHelper = new ServletHttpHelper( pRequest, pResponse ); 
		// The attribute must have been placed on the request under IAccessContext's class name. If
		// it is missing, ac is null and ac.getIntent() throws NullPointerException.
		IAccessContext ac = (IAccessContext) httpHelper.getAttribute(IAccessContext.class.getName() );
		switch (ac.getIntent())
		{
			case CREATE:
				mApplicationWrappedService.onPOST( httpHelper );
				break;
			case DELETE:
				doDelete( pRequest, pResponse );
				break;
			case LIST:
			case READ:
				doGet( pRequest, pResponse );
				break;
			case UPDATE:
				doPut( pRequest, pResponse );
				break;				
		}
	}

	@Override
	protected void doPut( HttpServletRequest pRequest, HttpServletResponse pResponse )
			throws ServletException, IOException
	{
		mApplicationWrappedService.onPUT( new ServletHttpHelper( pRequest, pResponse ) );
	}

	/**
	 * Every request handler uses this instance, and a new activation replaces it.
	 */
	protected void activate(ComponentContext pContext)
	{
		mApplicationWrappedService = new ApplicationDataAccessService();
	}
}
