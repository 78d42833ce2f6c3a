/*
 * Stand-in for the outside platform's logging API (not served by any registry): a logger with
 * commons-logging style levels and message-catalog entries, handing every line on to
 * java.util.logging. trace maps to FINEST, debug to FINE, info to INFO, warn to WARNING, error and
 * fatal to SEVERE.
 */
package com.ibm.form.platform.service.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;

public class Log
{
	private final Logger mLogger;

	public Log(Logger pLogger)
	{
		mLogger = pLogger;
	}

	public boolean isLoggable(Level pLevel)
	{
		return mLogger.isLoggable(pLevel);
	}

	public boolean isTraceEnabled()
	{
		return mLogger.isLoggable(Level.FINEST);
	}

	public boolean isDebugEnabled()
	{
		return mLogger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled()
	{
		return mLogger.isLoggable(Level.INFO);
	}

	public boolean isWarnEnabled()
	{
		return mLogger.isLoggable(Level.WARNING);
	}

	public boolean isErrorEnabled()
	{
		return mLogger.isLoggable(Level.SEVERE);
	}

	public boolean isFatalEnabled()
	{
		return mLogger.isLoggable(Level.SEVERE);
	}

	public void log(Level pLevel, String pMessage, Throwable pThrown)
	{
		write(pLevel, pMessage, pThrown);
	}

	public void finest(Object pMessage)
	{
		write(Level.FINEST, pMessage, null);
	}

	public void fine(Object pMessage)
	{
		write(Level.FINE, pMessage, null);
	}

	public void warning(Object pMessage)
	{
		write(Level.WARNING, pMessage, null);
	}

	public void severe(Object pMessage)
	{
		write(Level.SEVERE, pMessage, null);
	}

	/** Logs a request-scoped debug line; the text is a MessageFormat pattern over pArgs. */
	public void requestDebug(RequestSituationQualifier pSituation, String pPattern, Object[] pArgs)
	{
		if (mLogger.isLoggable(Level.FINEST))
		{
			write(Level.FINEST, pSituation + ": " + MessageFormat.format(pPattern, pArgs), null);
		}
	}

	public void trace(Object pMessage)
	{
		write(Level.FINEST, pMessage, null);
	}

	public void trace(Object pMessage, Throwable pThrown)
	{
		write(Level.FINEST, pMessage, pThrown);
	}

	public void trace(LocalizedString pMessage, Object... pArgs)
	{
		write(Level.FINEST, new LocalizedStringDelegator(pMessage, pArgs), null);
	}

	public void debug(Object pMessage)
	{
		write(Level.FINE, pMessage, null);
	}

	public void debug(Object pMessage, Throwable pThrown)
	{
		write(Level.FINE, pMessage, pThrown);
	}

	public void debug(LocalizedString pMessage, Object... pArgs)
	{
		write(Level.FINE, new LocalizedStringDelegator(pMessage, pArgs), null);
	}

	public void info(Object pMessage)
	{
		write(Level.INFO, pMessage, null);
	}

	public void info(Object pMessage, Throwable pThrown)
	{
		write(Level.INFO, pMessage, pThrown);
	}

	public void info(LocalizedString pMessage, Object... pArgs)
	{
		write(Level.INFO, new LocalizedStringDelegator(pMessage, pArgs), null);
	}

	public void warn(Object pMessage)
	{
		write(Level.WARNING, pMessage, null);
	}

	public void warn(Object pMessage, Throwable pThrown)
	{
		write(Level.WARNING, pMessage, pThrown);
	}

	public void warn(LocalizedString pMessage, Object... pArgs)
	{
		write(Level.WARNING, new LocalizedStringDelegator(pMessage, pArgs), null);
	}

	public void warn(LocalizedString pMessage, Object[] pArgs, Throwable pThrown)
	{
		write(Level.WARNING, new LocalizedStringDelegator(pMessage, pArgs), pThrown);
	}

	public void error(Object pMessage)
	{
		write(Level.SEVERE, pMessage, null);
	}

	public void error(Object pMessage, Throwable pThrown)
	{
		write(Level.SEVERE, pMessage, pThrown);
	}

	public void error(LocalizedString pMessage, Object... pArgs)
	{
		write(Level.SEVERE, new LocalizedStringDelegator(pMessage, pArgs), null);
	}

	public void error(LocalizedString pMessage, Object[] pArgs, Throwable pThrown)
	{
		write(Level.SEVERE, new LocalizedStringDelegator(pMessage, pArgs), pThrown);
	}

	public void fatal(Object pMessage)
	{
		write(Level.SEVERE, pMessage, null);
	}

	public void fatal(Object pMessage, Throwable pThrown)
	{
		write(Level.SEVERE, pMessage, pThrown);
	}

	public void fatal(LocalizedString pMessage, Object... pArgs)
	{
		write(Level.SEVERE, new LocalizedStringDelegator(pMessage, pArgs), null);
	}

	public void fatal(LocalizedString pMessage, Object[] pArgs, Throwable pThrown)
	{
		write(Level.SEVERE, new LocalizedStringDelegator(pMessage, pArgs), pThrown);
	}

	/** Log lines are written in the server's locale; a LocalizedString is resolved only when logged. */
	private void write(Level pLevel, Object pMessage, Throwable pThrown)
	{
		if (!mLogger.isLoggable(pLevel))
		{
			return;
		}
		String text = pMessage instanceof LocalizedString ? ((LocalizedString) pMessage).toStringAsApp()
				: String.valueOf(pMessage);
		mLogger.logp(pLevel, mLogger.getName(), null, text, pThrown);
	}
}
