/*
 * Stand-in for the outside platform's dispatcher request (not served by any registry): one HTTP
 * request as the request dispatcher hands it to the URLRequestProcessor services, over the servlet
 * request and response it wraps. Paths are taken from the server's root, past the context path.
 */
package com.ibm.form.platform.service.dispatcher;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Request
{
	private HttpServletRequest mRequest;
	private final HttpServletResponse mResponse;
	private String mUserName;
	private boolean mOverrideErrorStatus;

	public Request(HttpServletRequest pRequest, HttpServletResponse pResponse)
	{
		mRequest = pRequest;
		mResponse = pResponse;
		mUserName = pRequest.getRemoteUser();
	}

	public Object getRawRequest()
	{
		return mRequest;
	}

	/** Replaces the servlet request, e.g. by one that carries the looked-up user. */
	public void setRawRequest(HttpServletRequest pRequest)
	{
		mRequest = pRequest;
	}

	public Object getRawResponse()
	{
		return mResponse;
	}

	public String getMethod()
	{
		return mRequest.getMethod();
	}

	public String getContextPath()
	{
		return mRequest.getContextPath();
	}

	/** The path past the context path, e.g. "/secure/org/app". */
	public String getPathInfo()
	{
		return mRequest.getRequestURI().substring(mRequest.getContextPath().length());
	}

	/** Scheme, host and port the request came in on, e.g. "http://host:8080". */
	public String getSchemeHostPort()
	{
		StringBuffer url = mRequest.getRequestURL();
		return url.substring(0, url.length() - mRequest.getRequestURI().length());
	}

	/** The URL of the server's root, without a trailing slash, e.g. "http://host:8080/ctx". */
	public String getFrontURL()
	{
		return getSchemeHostPort() + getContextPath();
	}

	public String getParameter(String pName)
	{
		return mRequest.getParameter(pName);
	}

	/** The attribute pName of the HTTP session, or null when there is no session. */
	public Object getSessionParameter(String pName)
	{
		HttpSession session = mRequest.getSession(false);
		return session == null ? null : session.getAttribute(pName);
	}

	/** The signed-in user's name; the container's remote user until set. */
	public String getUserName()
	{
		return mUserName;
	}

	public void setUserName(String pUserName)
	{
		mUserName = pUserName;
	}

	public void setStatus(int pStatus)
	{
		mResponse.setStatus(pStatus);
	}

	public void setExpires(Date pDate)
	{
		mResponse.setDateHeader("Expires", pDate.getTime());
	}

	/** When set, a request whose handler failed still answers 200, so that an iframe can read the error. */
	public void setOverrideErrorStatus(boolean pOverride)
	{
		mOverrideErrorStatus = pOverride;
	}

	public boolean isOverrideErrorStatus()
	{
		return mOverrideErrorStatus;
	}
}
