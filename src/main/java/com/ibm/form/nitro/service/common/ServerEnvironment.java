/*
 * Reports the container type and signs users out, first ending the session and then calling the
 * servlet logout.
 */
package com.ibm.form.nitro.service.common;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The server container the program runs in: an OSGi (Equinox) framework started by the program's
 * own start class, whose sign-in keeps the signed-in user in the HTTP session.
 */
public class ServerEnvironment implements IServerEnvironment
{
	/** The container type of an Equinox framework. */
	public static final String sCONTAINER_TYPE = "Eclipse";

	public String getServerContainerType()
	{
		return sCONTAINER_TYPE;
	}

	/**
	 * Ends the HTTP session of the request and signs the user out of the container's sign-in,
	 * which keeps the user in its own session.
	 */
	public void logoutUser(HttpServletRequest pRequest, HttpServletResponse pResponse)
	{
		// getSession(false) keeps a request that has no session from creating one just to end it.
		HttpSession session = pRequest.getSession(false);
		if (session != null)
		{
			session.invalidate();
		}
		try
		{
			// ServletException is checked, so it is rethrown as an unchecked
			// IllegalStateException.
			pRequest.logout();
		}
		catch (ServletException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
