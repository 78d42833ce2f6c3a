/*
 * A checked exception whose constructors all pass their arguments to the three-argument
 * constructor. That constructor picks the message and stores the optional ApplicationFailure.
 */
package com.ibm.freedom;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;

/**
 * The checked exception of the application services. It may carry an ApplicationFailure that tells
 * the client what failed and what to do about it.
 */
public class FreedomException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final ApplicationFailure mApplicationFailure;

	public FreedomException(Throwable pCause)
	{
		this(null, pCause, null);
	}

	public FreedomException(String pMessage)
	{
		this(pMessage, null, null);
	}

	/**
	 * @param pMessage a message catalog entry
	 * @param pArgs the values bound to its placeholders
	 */
	public FreedomException(LocalizedString pMessage, Object[] pArgs)
	{
		// The catalog entry is bound to its arguments here, so the message is fixed when the
		// exception is built.
		this(LocalizedStringFormat.bind(pMessage, pArgs), null, null);
	}

	/**
	 * @param pMessage the message; null takes the message of the cause
	 * @param pCause the cause, or null
	 * @param pApplicationFailure the failure reported to the client, or null
	 */
	public FreedomException(String pMessage, Throwable pCause, ApplicationFailure pApplicationFailure)
	{
		// With no message but a cause, the cause's toString, its class name and message, becomes
		// the message; with neither, the message is null.
		super(pMessage == null && pCause != null ? pCause.toString() : pMessage, pCause);
		mApplicationFailure = pApplicationFailure;
	}

	public ApplicationFailure getApplicationFailure()
	{
		return mApplicationFailure;
	}
}
