package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;
import com.ibm.hrl.groovybase.types.CurrencyHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A static class that contains checks performed on currency types.
 */
public class CurrencyValidator extends BasicValidation
{

	/** Logger */
	private static Log sLog = LogFactory.getLog(CurrencyValidator.class);

	/** A static instance of the class */
	private static final CurrencyValidator sInstance = new CurrencyValidator();

	/**
	 * Create a validator for currency types.
	 */
	private CurrencyValidator()
	{
	}

	/**
	 * Retrieve the static instance of the class.
	 *
	 * @return A currency validator
	 */
	public static CurrencyValidator getInstance()
	{
		return sInstance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#isEmpty(com.ibm.form.nitro.service.data.IDBTypeHandler, java.lang.Object)
	 */
	@Override
	protected boolean isEmpty(IDBTypeHandler pType, Object pFieldValue)
	{
		// Same rule as the date types: null or an empty string form is empty, anything else goes
		// on to isValid.
		return !((pFieldValue != null) && (pFieldValue.toString().length() > 0));
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#isValid(com.ibm.form.nitro.service.data.IDBTypeHandler, java.lang.Object)
	 */
	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue)
	{
		// pType must be a CurrencyHandler, or this cast throws.
		CurrencyHandler currencyType = (CurrencyHandler) pType;

		BigDecimal fieldValue;

		try
		{
			// A Double is converted through its String form, so 0.1 becomes exactly 0.1. new
			// BigDecimal(double) would instead give the long binary expansion.
			if (pFieldValue instanceof String)
				fieldValue = new BigDecimal((String) pFieldValue);
			else if (pFieldValue instanceof Double)
				fieldValue = new BigDecimal(String.valueOf(pFieldValue));
			else if (pFieldValue instanceof BigDecimal)
				fieldValue = ((BigDecimal) pFieldValue);
			else
				fieldValue = new BigDecimal(pFieldValue.toString());
		}
		catch (NumberFormatException e)
		{
			// Only number-format errors mean invalid. Other types are parsed from toString, so
			// Integer 5 becomes 5 and text such as "5 USD" is rejected.
			return false;
		}

		// The bounds go through String.valueOf, so they are compared as decimals in the same way
		// as the value.
		BigDecimal minValue = new BigDecimal(String.valueOf(currencyType.getMinValue()));
		if (!checkMinValue(minValue, fieldValue))
		{
			return false;
		}

		BigDecimal maxValue = new BigDecimal(String.valueOf(currencyType.getMaxValue()));
		if (!checkMaxValue(maxValue, fieldValue))
		{
			return false;
		}

		return true;
	}

	/**
	 * Verify that the currency value is not less than the specified minimum.
	 *
	 * @param pMinVal
	 *            the minimum value
	 * @param pField
	 *            the field value
	 * @return true if above the minimum value, false otherwise
	 */
	private boolean checkMinValue(BigDecimal pMinVal, BigDecimal pField)
	{
		if (pMinVal != null)
		{
			// compareTo ignores scale, so 1.0 and 1.00 are equal; both bounds are inclusive.
			if (pField.compareTo(pMinVal) < 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Verify that the currency value is not greater than the specified maximum.
	 *
	 * @param pMaxVal
	 *            the maximum value
	 * @param pField
	 *            the field value
	 * @return true if below the maximum value, false otherwise
	 */
	private boolean checkMaxValue(BigDecimal pMaxVal, BigDecimal pField)
	{
		if (pMaxVal != null)
		{
			if (pField.compareTo(pMaxVal) > 0)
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
			// The cast to CurrencyHandler happens only when SEVERE logging is enabled.
			CurrencyHandler currencyType = (CurrencyHandler) pType;
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0247E_Error_Is_Not_Valid_Currency, new Object[] { pBoHelper.getLabel(),
					pBoHelper.isMandatory(), currencyType.getMinValue(), currencyType.getMaxValue() });
			sLog.severe(msg);
		}
		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());
		throw new ValidationException(exceptionData);
	}
}
