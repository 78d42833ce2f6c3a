/*
 * Checks timestamp field values. isValid first requires a String value to split on 'T' and 'Z'
 * into a date part and a time part that each parse strictly, then compares the value with each
 * bound the TimestampHandler does not mark unbounded, using the inherited compare. When isValid
 * fails, BasicValidation.validate calls printValidValidationError, which logs the field's bounds
 * and throws a ValidationException.
 */
package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;
import com.ibm.hrl.groovybase.types.TimestampHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A static class that contains checks performed on date/time types.
 */
public class DateTimeValidator extends BaseDateTimeValidator
{

	private final static Log sLog = LogFactory.getLog(DateTimeValidator.class);

	/** A static instance of the class */
	private static final BaseDateTimeValidator sInstance = new DateTimeValidator();

	/**
	 * Create a validator for date/time types.
	 */
	private DateTimeValidator()
	{
	}

	/**
	 * Retrieve the static instance of the class.
	 *
	 * @return A date/time validator
	 */
	public static BaseDateTimeValidator getInstance()
	{
		return sInstance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#isValid(com.ibm.form.nitro.service.data.IDBTypeHandler, java.lang.Object)
	 */
	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue)
	{
		sLog.finest("Validating timestamp value : " + pFieldValue);

		// We expect the value to be String in form: "YYYY-MM-DDTHH:mm:ssZ"
		if (pFieldValue instanceof String)
		{
			try
			{
				// The regex splits at every 'T' or 'Z', and split drops trailing empty strings, so
				// a value with one 'T' and a final 'Z' yields exactly two parts.
				String[] parts = ((String) pFieldValue).split("T|Z");
				if (parts.length != 2)
				{
					sLog.finest("Timestamp value does not have the expected number of parts: " + pFieldValue);
					return false;
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// Non-lenient parsing rejects out-of-range fields such as month 13 or hour 25
				// instead of rolling them over.
				dateFormat.setLenient(false);
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
				timeFormat.setLenient(false);
				dateFormat.parse(parts[0]);
				timeFormat.parse(parts[1]);
			}
			catch (Exception e)
			{
				sLog.log(Level.FINEST, "Exception thrown while parsing timestamp value: " + pFieldValue, e);
				return false;
			}
		}
		else
			sLog.finest("Timestamp value is not a String: " + pFieldValue);

		// Non-String values skip the format check above and go straight to the bound checks; the
		// cast throws if the handler is not a TimestampHandler.
		TimestampHandler dateType = (TimestampHandler) pType;

		if (!dateType.isIsMinUnbounded())
		{
			// compare returns false when either the value or the bound fails to parse with this
			// pattern, so an unparseable minimum also rejects the value; equal times pass, since
			// the minimum is inclusive.
			if (!compare(pFieldValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", dateType.getMinValue(), true))
			{
				sLog.finest("Timestamp value " + pFieldValue + " is earlier than minimum: " + dateType.getMinValue());
				return false;
			}
		}

		if (!dateType.isIsMaxUnbounded())
		{
			// With false, compare accepts values at or before the maximum.
			if (!compare(pFieldValue, "yyyy-MM-dd'T'HH:mm:ss'Z'", dateType.getMaxValue(), false))
			{
				sLog.finest("Timestamp value " + pFieldValue + " is later than maximum: " + dateType.getMaxValue());
				return false;
			}
		}
		return true;

	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#printValidValidationError(com.ibm.form.nitro.service.data.IDBTypeHandler,
	 *      com.ibm.hrl.groovybase.types.BOTypeHelper, java.lang.Object)
	 */
	@Override
	protected void printValidValidationError(IDBTypeHandler pType, BOTypeHelper pBoHelper, Object pFieldValue)
			throws ValidationException
	{
		// The cast and message binding run only when SEVERE is enabled; the exception is thrown
		// either way.
		if (sLog.isLoggable(Level.SEVERE))
		{
			TimestampHandler dateType = (TimestampHandler) pType;
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0248E_Error_Is_Not_Valid_DateTime, new Object[] { pBoHelper.getLabel(),
					pBoHelper.isMandatory(), dateType.getMinValue(), dateType.getMaxValue() });
			sLog.severe(msg);
		}
		// The exception data holds the label first, then the name.
		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());
		throw new ValidationException(exceptionData);
	}

}
