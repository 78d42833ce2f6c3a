package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * An abstract class for all classes responsible to validate date/time dependent business object types.
 */
public abstract class BaseDateTimeValidator extends BasicValidation
{
	private static Log sLog = LogFactory.getLog(BaseDateTimeValidator.class);

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#isEmpty(com.ibm.form.nitro.service.data.IDBTypeHandler,
	 *      java.lang.Object)
	 */
	@Override
	protected boolean isEmpty(IDBTypeHandler pType, Object pFieldValue)
	{
		// Null, or any value whose string form has no characters, is empty. Whitespace such as " "
		// is not empty and goes on to isValid.
		return !((pFieldValue != null) && (pFieldValue.toString().length() > 0));
	}

	/**
	 * Compare date/times using a specific format and comparison operator.
	 *
	 * @param pFieldValue
	 *            the date/time value
	 * @param pFormat
	 *            the format to be used
	 * @param pBoundDateTime
	 *            the minimum or maximum date/time value
	 * @param pGreaterThan
	 *            whether the minimum (<code>true</code>) or the maximum (<code>false</code>) value is checked
	 * @return true if valid, false otherwise
	 */
	protected boolean compare(Object pFieldValue, String pFormat, String pBoundDateTime, boolean pGreaterThan)
	{
		int compVal = 0;

		try
		{
			// A new formatter is built on every call. SimpleDateFormat keeps mutable parse state,
			// so one instance cannot be shared between threads.
			SimpleDateFormat fmt = new SimpleDateFormat(pFormat);
			// Strict parsing rejects out-of-range fields such as month 13 or day 32 instead of
			// rolling them into the next month or year.
			fmt.setLenient(false);
			// The bound is parsed with the same pattern as the value. A bound in any other form
			// throws, and the catch makes the check fail.
			Date minDT = fmt.parse(pBoundDateTime);
			Date valueDT;
			if (pFieldValue instanceof Date)
				valueDT = (Date) pFieldValue;
			else
			{
				String checkValue;

				if (pFieldValue instanceof String)
				{
					checkValue = (String) pFieldValue;
				}
				else
				{
					checkValue = pFieldValue.toString();
				}

				valueDT = fmt.parse(checkValue);
			}
			compVal = valueDT.compareTo(minDT);
			if (pGreaterThan)
			{
				// Both bounds are inclusive: a value equal to the bound passes either the minimum
				// or the maximum check.
				return compVal >= 0;
			}
		}
		catch (Exception e)
		{
			if (sLog.isLoggable(Level.FINE))
			{
				sLog.fine(e.getMessage());
			}
			// Any failure ends up here and counts as out of range. This covers an unparsable value
			// or bound, and a null value reaching toString.
			return false;
		}
		return compVal <= 0;
	}

	/**
	 * Verify if a date/time value complies with the specified format.
	 *
	 * @param pFieldValue
	 *            the value to be checked
	 * @param pFormat
	 *            the format to be used
	 * @return true, if date/time format matches
	 */
	protected boolean validateDateTime(Object pFieldValue, String pFormat)
	{
		// Returns true if pFieldValue fits into given format.
		if (pFieldValue instanceof Date)
		{
			// Date instances need no format check and pass as they are.
			return true;
		}

		String checkValue;

		if (pFieldValue instanceof String)
		{
			checkValue = (String) pFieldValue;
		}
		else
		{
			checkValue = pFieldValue.toString();
		}

		try
		{
			SimpleDateFormat fmt = new SimpleDateFormat(pFormat);
			fmt.setLenient(false);
			// parse(String) only needs the start of the text to match, so characters after a
			// complete date do not cause a failure.
			fmt.parse(checkValue);
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

}
