/*
 * Carries a user-facing message given as a LocalizedString with optional arguments, as a plain
 * String or as a cause, and passes each form unchanged to ServicesPlatformException. On top of the
 * message it holds three response hints: an HTTP status and two flags that ask for extra text
 * after the message. Whoever turns the exception into a response reads these hints back. They are
 * plain mutable fields set after construction, so a thrower sets them on the instance before
 * throwing it.
 */
package com.ibm.form.nitro.service.exception;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;

/**
 * An exception whose message is meant for a user; its subclasses tell which users may see it. It
 * may carry the HTTP status of the response and ask for a general hint to be appended to the
 * message.
 */
public class NitroException extends ServicesPlatformException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until setStatusCode runs. Any value is stored as given, with no range check.
	 */
	private int mStatusCode = -1;

	/**
	 * Both append flags start false, so nothing is added to the message unless a thrower sets
	 * them.
	 */
	private boolean mAppendGeneralErrorMsgFlag;

	private boolean mAppendContactAppCreatorMsgFlag;

	public NitroException(LocalizedString pMessage)
	{
		super(pMessage);
	}

	public NitroException(LocalizedString pMessage, Object... pArgs)
	{
		super(pMessage, pArgs);
	}

	public NitroException(LocalizedString pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}

	public NitroException(LocalizedString pMessage, Object[] pArgs, Throwable pCause)
	{
		super(pMessage, pArgs, pCause);
	}

	public NitroException(String pMessage)
	{
		super(pMessage);
	}

	public NitroException(Throwable pCause)
	{
		super(pCause);
	}

	/**
	 * @return the HTTP status of the response, or -1 for the default
	 */
	public int getStatusCode()
	{
		return mStatusCode;
	}

	public void setStatusCode(int pStatusCode)
	{
		mStatusCode = pStatusCode;
	}

	public boolean getAppendGeneralErrorMsgFlag()
	{
		return mAppendGeneralErrorMsgFlag;
	}

	public void setAppendGeneralErrorMsgFlag(boolean pFlag)
	{
		mAppendGeneralErrorMsgFlag = pFlag;
	}

	public boolean getAppendContactAppCreatorMsgFlag()
	{
		return mAppendContactAppCreatorMsgFlag;
	}

	public void setAppendContactAppCreatorMsgFlag(boolean pFlag)
	{
		mAppendContactAppCreatorMsgFlag = pFlag;
	}
}
