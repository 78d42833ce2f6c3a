/*
 * Marks a NitroException whose message is meant for every user. It adds no state, and each
 * constructor passes its arguments straight to the matching NitroException constructor, so the
 * status code and the append flags behave as they do in the parent.
 */
package com.ibm.form.nitro.service.exception;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

/**
 * An exception whose message is shown to any user of the applications.
 */
public class UseUserException extends NitroException
{
	private static final long serialVersionUID = 1L;

	public UseUserException(LocalizedString pMessage)
	{
		super(pMessage);
	}

	public UseUserException(LocalizedString pMessage, Object... pArgs)
	{
		super(pMessage, pArgs);
	}

	public UseUserException(LocalizedString pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}

	public UseUserException(LocalizedString pMessage, Object[] pArgs, Throwable pCause)
	{
		super(pMessage, pArgs, pCause);
	}

	public UseUserException(String pMessage)
	{
		super(pMessage);
	}

	public UseUserException(Throwable pCause)
	{
		super(pCause);
	}
}
