/*
 * Stand-in for the outside platform's base exception (not served by any registry): an unchecked
 * exception that carries a message-catalog entry with its arguments. getMessage() renders it in
 * the server's locale, getLocalizedMessage() in the locale of the current request.
 */
package com.ibm.form.platform.service.framework.exception;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;

public class ServicesPlatformException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final LocalizedString mLocalizedString;

	public ServicesPlatformException()
	{
		this((LocalizedString) null, null, null);
	}

	public ServicesPlatformException(Throwable pCause)
	{
		super(pCause);
		mLocalizedString = null;
	}

	public ServicesPlatformException(String pMessage)
	{
		this(pMessage, null);
	}

	public ServicesPlatformException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
		mLocalizedString = null;
	}

	public ServicesPlatformException(LocalizedString pMessage)
	{
		this(pMessage, null, null);
	}

	public ServicesPlatformException(LocalizedString pMessage, Throwable pCause)
	{
		this(pMessage, null, pCause);
	}

	public ServicesPlatformException(LocalizedString pMessage, Object... pArgs)
	{
		this(pMessage, pArgs, null);
	}

	public ServicesPlatformException(LocalizedString pMessage, Object[] pArgs, Throwable pCause)
	{
		super(pCause);
		mLocalizedString = pMessage == null || pArgs == null ? pMessage : new LocalizedStringDelegator(pMessage, pArgs);
	}

	/** The message-catalog entry, with its arguments bound; null when the exception was made from a plain text or a cause. */
	public LocalizedString getLocalizedString()
	{
		return mLocalizedString;
	}

	@Override
	public String getMessage()
	{
		return mLocalizedString != null ? mLocalizedString.toStringAsApp() : super.getMessage();
	}

	@Override
	public String getLocalizedMessage()
	{
		return mLocalizedString != null ? mLocalizedString.toStringAsRequest() : super.getMessage();
	}
}
