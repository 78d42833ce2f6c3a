/*
 * Adapts the generic servlet Filter contract to HTTP: the generic doFilter casts its request and
 * response and calls the abstract HTTP version. init(FilterConfig) stores the config and then
 * calls the no-argument init hook, so subclasses can read getConfig() inside that hook.
 */
package com.ibm.freedom.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base class for filters.
 *
 */
public abstract class BasicHTTPFilter
	implements Filter
{
	private FilterConfig mConfig;
	
	public void destroy()
	{
		 mConfig = null;	 
	}
	
	protected abstract void doFilter(
		HttpServletRequest pRequest, HttpServletResponse pResponse,
		FilterChain pFilterChain)
	throws IOException, ServletException;
	
	/**
	 * The casts throw ClassCastException for a non-HTTP request or response.
	 */
	public void doFilter(
		ServletRequest pRequest, ServletResponse pResponse,
		FilterChain pFilterChain)
	throws IOException, ServletException
	{
		doFilter(
			(HttpServletRequest) pRequest, (HttpServletResponse) pResponse,
			pFilterChain);
	}
	
	protected FilterConfig getConfig()
	{
		return mConfig;
	}
	
	protected void init() throws ServletException
	{
	}
	
	/**
	 * The config must be stored before init() runs, because subclass hooks such as the one in
	 * CharsetFilter read it through getConfig().
	 */
	public void init( FilterConfig pConfig )
		throws ServletException
	{
		mConfig = pConfig;
		init();
	}
}
