package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;
import com.ibm.hrl.groovybase.types.DateHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A static class that contains checks performed on date types.
 */
public class DateValidator extends BaseDateTimeValidator
{
	/** Format for a date value */
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	private final static Log sLog = LogFactory.getLog(DateValidator.class);

	/** A static instance of the class */
	private static final BaseDateTimeValidator sInstance = new DateValidator();

	/**
	 * Create a validator for date types.
	 */
	private DateValidator()
	{
	}

	/**
	 * Retrieve the static instance of the class.
	 *
	 * @return A date validator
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
		// ensure the value is in the expected format
		if (!validateDateTime(pFieldValue, DATE_FORMAT))
			return false;

		// pType must be a DateHandler. A Date value passed validateDateTime without parsing and is
		// compared directly in compare.
		DateHandler dateType = (DateHandler) pType;

		// Bounds are yyyy-MM-dd strings and inclusive: with a minimum of "2020-01-01", the value
		// "2020-01-01" passes. A bound that does not parse rejects every value.
		if (!dateType.isIsMinUnbounded())
		{
			if (!compare(pFieldValue, DATE_FORMAT, dateType.getMinValue(), true))
			{
				return false;
			}
		}

		if (!dateType.isIsMaxUnbounded())
		{
			if (!compare(pFieldValue, DATE_FORMAT, dateType.getMaxValue(), false))
			{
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
		if (sLog.isLoggable(Level.SEVERE))
		{
			// The cast to DateHandler happens only when SEVERE logging is enabled. The same
			// message as for timestamps is used.
			DateHandler dateType = (DateHandler) pType;
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0248E_Error_Is_Not_Valid_DateTime, new Object[] { pBoHelper.getLabel(),
					pBoHelper.isMandatory(), dateType.getMinValue(), dateType.getMaxValue() });
			sLog.severe(msg);
		}
		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());
		throw new ValidationException(exceptionData);
	}

}
