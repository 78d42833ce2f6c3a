/*
 * Stand-in for the outside platform's exception for an invalid argument (not served by any
 * registry).
 */
package com.ibm.form.platform.service.framework.exception;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

public class ServicesPlatformBadArgException extends ServicesPlatformException
{
	private static final long serialVersionUID = 1L;

	public ServicesPlatformBadArgException()
	{
		super();
	}

	public ServicesPlatformBadArgException(LocalizedString pMessage)
	{
		super(pMessage);
	}

	public ServicesPlatformBadArgException(LocalizedString pMessage, Object... pArgs)
	{
		super(pMessage, pArgs);
	}
}
