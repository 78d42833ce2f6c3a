/*
 * Defines the failure shown to administrators about one application, on top of NitroException. It
 * takes a localized or plain message, bind arguments and a cause in the usual combinations.
 */
package com.ibm.form.nitro.service.exception;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

/**
 * An exception whose message is shown to administrators, about one application.
 */
public class AppAdminUserException extends NitroException
{
	private static final long serialVersionUID = 1L;

	public AppAdminUserException(LocalizedString pMessage)
	{
		super(pMessage);
	}

	/**
	 * The varargs form binds any number of arguments; to add a cause, pass an explicit array to
	 * the four-parameter form.
	 */
	public AppAdminUserException(LocalizedString pMessage, Object... pArgs)
	{
		super(pMessage, pArgs);
	}

	public AppAdminUserException(LocalizedString pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}

	public AppAdminUserException(LocalizedString pMessage, Object[] pArgs, Throwable pCause)
	{
		super(pMessage, pArgs, pCause);
	}

	public AppAdminUserException(String pMessage)
	{
		super(pMessage);
	}

	public AppAdminUserException(Throwable pCause)
	{
		super(pCause);
	}
}
