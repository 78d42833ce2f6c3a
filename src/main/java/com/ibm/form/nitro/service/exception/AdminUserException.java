/*
 * Defines the administrator-facing failure on top of NitroException. It offers the usual
 * combinations of localized or plain message, bind arguments and cause.
 */
package com.ibm.form.nitro.service.exception;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

/**
 * An exception whose message is shown to administrators.
 */
public class AdminUserException extends NitroException
{
	private static final long serialVersionUID = 1L;

	public AdminUserException(LocalizedString pMessage)
	{
		super(pMessage);
	}

	/**
	 * The varargs form binds any number of arguments; to add a cause, pass an explicit array to
	 * the four-parameter form.
	 */
	public AdminUserException(LocalizedString pMessage, Object... pArgs)
	{
		super(pMessage, pArgs);
	}

	public AdminUserException(LocalizedString pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}

	public AdminUserException(LocalizedString pMessage, Object[] pArgs, Throwable pCause)
	{
		super(pMessage, pArgs, pCause);
	}

	public AdminUserException(String pMessage)
	{
		super(pMessage);
	}

	public AdminUserException(Throwable pCause)
	{
		super(pCause);
	}
}
