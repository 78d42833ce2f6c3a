/*
 * Singleton validator for single-select fields: isValid casts the type handler to SelectOneHandler
 * and accepts the value whether or not isValidateAgainstList is set. printValidValidationError
 * logs the label, the value and the handler's options, then always throws a ValidationException
 * with the label and name.
 */
package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;
import com.ibm.hrl.groovybase.types.SelectOneHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * This class validates selectOne fields
 */
public class SelectOneValidator extends TextValidator {
	private static Log sLog = LogFactory.getLog(SelectOneValidator.class);
	private static final SelectOneValidator sInstance = new SelectOneValidator();

	private SelectOneValidator() {
	}

	public static SelectOneValidator getInstance() {
		return sInstance;
	}

	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue) {
		// A type handler that is not a SelectOneHandler throws ClassCastException here, before any
		// value is inspected.
		SelectOneHandler handler = (SelectOneHandler)pType;
		if(! handler.isValidateAgainstList()) {
			// we're not validating against the list
			return true;
		}
		return true;
	}

	@Override
	protected void printValidValidationError(IDBTypeHandler pType, BOTypeHelper pBoHelper, Object pFieldValue) throws ValidationException {
		if(sLog.isLoggable(Level.SEVERE)) {
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0251E_Error_Is_Not_Valid_Field, 
					new Object[] { pBoHelper.getLabel(), pFieldValue, ((SelectOneHandler)pType).getSelectOptions()});
			sLog.severe(msg);
		}

		// The exception data holds the label first and the field name second, the same order the
		// other validators here use.
		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());

		throw new ValidationException(exceptionData);
	}
	
}
