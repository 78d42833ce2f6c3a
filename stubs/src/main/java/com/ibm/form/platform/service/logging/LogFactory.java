/*
 * Stand-in for the outside platform's logging API (not served by any registry): hands out one Log
 * per class, backed by java.util.logging.
 */
package com.ibm.form.platform.service.logging;

public final class LogFactory
{
	private LogFactory()
	{
	}

	public static Log getLog(Class<?> pClass)
	{
		return new Log(java.util.logging.Logger.getLogger(pClass.getName()));
	}
}
