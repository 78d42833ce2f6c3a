/*
 * Defines the failure shown to application editors as well as administrators, on top of
 * NitroException. It takes a localized or plain message, bind arguments and a cause in the usual
 * combinations.
 */
package com.ibm.form.nitro.service.exception;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

/**
 * An exception whose message is shown to users who edit applications, and administrators.
 */
public class EditUserException extends NitroException
{
	private static final long serialVersionUID = 1L;

	public EditUserException(LocalizedString pMessage)
	{
		super(pMessage);
	}

	/**
	 * The varargs form binds any number of arguments; to add a cause, pass an explicit array to
	 * the four-parameter form.
	 */
	public EditUserException(LocalizedString pMessage, Object... pArgs)
	{
		super(pMessage, pArgs);
	}

	public EditUserException(LocalizedString pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}

	public EditUserException(LocalizedString pMessage, Object[] pArgs, Throwable pCause)
	{
		super(pMessage, pArgs, pCause);
	}

	public EditUserException(String pMessage)
	{
		super(pMessage);
	}

	public EditUserException(Throwable pCause)
	{
		super(pCause);
	}
}
