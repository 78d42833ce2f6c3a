/*
 * Abstract base for web page servlets. A GET request is wrapped in a ServletHttpHelper and handed,
 * along with its path info and the endpoint service, to mWrappedService. Only GET is overridden
 * here, and nothing here assigns mWrappedService, so a subclass must set it before the first
 * request. The endpoint service, connection factory and template variables are injected through
 * the setters.
 */
package com.ibm.freedom.servlet;

import com.ibm.form.nitro.endpoints.EndpointService;
import com.ibm.form.nitro.service.groovy.TemplateVariables;
import com.ibm.freedom.service.data.connection.IFreedomConnectionFactory;
import com.ibm.freedom.util.i18n.LocalizedWebPageService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseWebPageServlet extends HttpServlet implements Servlet
{
   private static final long serialVersionUID = 5617590771915162476L;
	protected LocalizedWebPageService mWrappedService;
	protected EndpointService mEndpointService;
	protected IFreedomConnectionFactory mConnectionFactory;
	protected Collection<TemplateVariables> mTemplateVariables;
	
	/**
	 * If setEndpointService was never called, mEndpointService is passed on as null.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		mWrappedService.onGET(new ServletHttpHelper(req, resp), req.getPathInfo(), mEndpointService);
	}
	
	public void setEndpointService(EndpointService pEndpointService)
	{
		mEndpointService = pEndpointService;
	}
	
	public IFreedomConnectionFactory getConnectionFactory()
	{
		return mConnectionFactory;
	}
	
	public void setConnectionFactory(IFreedomConnectionFactory pConnectionFactory)
	{
		mConnectionFactory = pConnectionFactory;
	}
	
	/**
	 * The list is created on the first add, so mTemplateVariables stays null until then. Adding
	 * the same object twice stores it twice.
	 */
	public void addTemplateVariables(TemplateVariables pTemplateVariables)
	{
		if (mTemplateVariables == null)
			mTemplateVariables = new ArrayList<TemplateVariables>();
		
		mTemplateVariables.add(pTemplateVariables);
	}
	
	/**
	 * Does nothing before the first add. Each call removes one occurrence of the object.
	 */
	public void removeTemplateVariables(TemplateVariables pTemplateVariables)
	{
		if (mTemplateVariables != null)
			mTemplateVariables.remove(pTemplateVariables);
	}

}
