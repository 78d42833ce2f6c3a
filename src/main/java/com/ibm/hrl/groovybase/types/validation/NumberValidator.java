/*
 * Singleton validator for number fields. A value is empty when it is null or its string form is
 * empty; otherwise it is valid when it parses as a BigDecimal lying within the inclusive minimum
 * and maximum of its NumberHandler. On failure printValidValidationError logs the field label, the
 * bounds and whether the type is integer, and it always throws a ValidationException.
 */
package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;
import com.ibm.hrl.groovybase.types.NumberHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * This class validates number fields
 */
public class NumberValidator extends BasicValidation {
	private static Log sLog = LogFactory.getLog(NumberValidator.class);
	private static final NumberValidator sInstance = new NumberValidator();

	private NumberValidator() {
	}

	public static NumberValidator getInstance() {
		return sInstance;
	}

	@Override
	protected boolean isEmpty(IDBTypeHandler pType, Object pFieldValue) {
		return pFieldValue == null || pFieldValue.toString().length() <= 0;
	}

	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue) {
		// pType must be a NumberHandler; any other type handler throws ClassCastException.
		final NumberHandler numberType = (NumberHandler)pType;

		BigDecimal fieldValue;
		try {
			if (pFieldValue instanceof String) {
				fieldValue = new BigDecimal((String)pFieldValue);
			} else if (pFieldValue instanceof Double) {
				// Going through String.valueOf keeps the short decimal form, so 0.1 becomes
				// exactly 0.1 rather than the long binary expansion that new BigDecimal(double)
				// would give.
				fieldValue = new BigDecimal(String.valueOf(pFieldValue));
			} else if (pFieldValue instanceof BigDecimal) {
				fieldValue = (BigDecimal)pFieldValue;
			} else {
				// Other types, such as Integer or Long, rely on toString: 42 becomes "42". Any
				// value whose text is not a number is rejected by the catch below.
				fieldValue = new BigDecimal(pFieldValue.toString());
			}
		} catch (NumberFormatException e) {
			return false;
		}

		//Check range
		//check min
		BigDecimal minValue = new BigDecimal(String.valueOf(numberType.getMinValue()));

		if(!checkMinValue(minValue, fieldValue))
		{
			return false;
		}

		//check max
		BigDecimal maxValue = new BigDecimal(String.valueOf(numberType.getMaxValue()));
		// Both bounds are inclusive, and compareTo ignores scale. With min 0 and max 100, "100.00"
		// passes, "100.01" fails here, and "-1" has already failed the minimum check.
		if(!checkMaxValue(maxValue, fieldValue))
		{
			return false;
		}
		return true;
	}

	private boolean checkMinValue(BigDecimal pMinVal, BigDecimal pField) {
		if(null != pMinVal && (pField.compareTo(pMinVal) < 0) ) {
			return false;
		} else {
			return true;
		}
	}

	private boolean checkMaxValue(BigDecimal pMaxVal, BigDecimal pField) {
		if(null != pMaxVal && (pField.compareTo(pMaxVal) > 0) ) {			
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void printValidValidationError(IDBTypeHandler pType, BOTypeHelper pBoHelper, Object pFieldValue) throws ValidationException {
		if(sLog.isLoggable(Level.SEVERE)) {
			NumberHandler numberType = (NumberHandler)pType;
			String msg = LocalizedStringFormat.bind(
					Messages.Groovy_CLFNI0246E_Error_Is_Not_Valid_Number, 
					new Object[] { pBoHelper.getLabel(), 
							pBoHelper.isMandatory(),
							numberType.getType().equals("integer"),
							numberType.getMinValue(),
							numberType.getMaxValue()
					});
			sLog.severe(msg);
		}

		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());

		throw new ValidationException(exceptionData);
	}
}
