/*
 * Validates a name field whose value is a map with an id entry. Only emptiness is checked, since
 * isValid accepts every value. A missing map or an empty id raises a required-field
 * ValidationException that carries the field label and name.
 */
package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class NameValidator extends BasicValidation {
	private static Log sLog = LogFactory.getLog(NameValidator.class);
	private static final NameValidator sInstance = new NameValidator();

	public static NameValidator getInstance() {
		return sInstance;
	}
	
	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue) {
		return true;
	}

	@Override
	protected boolean isEmpty(IDBTypeHandler pType, Object pFieldValue) {
		if(pFieldValue==null){
			return true;
		}
		// The value must be a Map; any other type throws ClassCastException here.
		// StringUtils.isEmpty treats both a missing id (null) and an empty string as empty, so a
		// map with id set to "" and a map without id both count as empty.
		@SuppressWarnings("unchecked")
		String id = ((Map<String, String>)pFieldValue).get("id");
		return StringUtils.isEmpty(id);
	}

	@Override
	protected void printEmptyValidationError(BOTypeHelper pBoHelper) throws ValidationException {
		LocalizedString errMsg = Messages.NameValidator_CLFNI000340E_EmptyName;
		// Logging here is only at FINE. The localized message, its label argument, the
		// ERR_DATA_FIELD_REQUIRED code and the label/name list all go into the thrown exception.
		if(sLog.isLoggable(Level.FINE)) {
			String msg = LocalizedStringFormat.bind(errMsg, pBoHelper.getLabel());
			sLog.fine(msg);	
		}

		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());

		throw new ValidationException(errMsg, new Object[] { pBoHelper.getLabel() }, "ERR_DATA_FIELD_REQUIRED", exceptionData);
	}

	@Override
	protected void printValidValidationError(IDBTypeHandler pType, BOTypeHelper pBoHelper, Object pFieldValue) throws ValidationException {
		throw new NotImplementedException();
	}
}
