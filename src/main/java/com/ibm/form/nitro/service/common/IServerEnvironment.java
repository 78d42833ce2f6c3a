package com.ibm.form.nitro.service.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The server container the program runs in.
 */
public interface IServerEnvironment
{
	/**
	 * @return the container type, such as "WAS", "WASLiberty", "WASCE" or "Eclipse"
	 */
	String getServerContainerType();

	/**
	 * Signs the user of the request out of the container.
	 */
	void logoutUser(HttpServletRequest pRequest, HttpServletResponse pResponse);
}
