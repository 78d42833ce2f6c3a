package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A class that contains checks performed on boolean types.
 */
public class BooleanValidator extends BasicValidation
{
	/** Logger */
	private static Log sLog = LogFactory.getLog(BooleanValidator.class);

	/** A static instance of the class */
	private static final BooleanValidator sInstance = new BooleanValidator();

	/**
	 * Create a boolean validator.
	 */
	private BooleanValidator()
	{
	}

	/**
	 * Retrieve the static instance of the class.
	 *
	 * @return A boolean validator
	 */
	public static BooleanValidator getInstance()
	{
		// A single shared instance is used; the class has no instance fields.
		return sInstance;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#isEmpty(com.ibm.form.nitro.service.data.IDBTypeHandler, java.lang.Object)
	 */
	@Override
	protected boolean isEmpty(IDBTypeHandler pType, Object pFieldValue)
	{
		// A boolean is never empty, so the mandatory check never fires. Null and "" are accepted
		// by isValid instead.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.hrl.groovybase.types.validation.BasicValidation#isValid(com.ibm.form.nitro.service.data.IDBTypeHandler, java.lang.Object)
	 */
	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue)
	{
		// Null and the empty string count as valid.
		if (pFieldValue == null || pFieldValue.equals(""))
			return true;

		// Insure boolean value is represented as true or false
		String lowerCaseValue = ((String) pFieldValue).toLowerCase();
		// The comparison ignores case, so "TRUE" and "False" pass. "yes", "1" and " true" (with a
		// leading space) fail. Values other than null and "" must be Strings to get past the cast
		// above.
		if ("true".equals(lowerCaseValue) || "false".equals(lowerCaseValue))
			return true;
		else
			return false;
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
			String msg = LocalizedStringFormat
					.bind(Messages.Groovy_CLFNI0249E_Error_Is_Not_Valid_Label, pBoHelper.getLabel());
			sLog.severe(msg);
		}
		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());
		// Only the label and name are passed on; the logged message is not part of the exception.
		throw new ValidationException(exceptionData);
	}

}
