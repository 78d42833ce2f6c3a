/*
 * Singleton TextValidator for phone numbers: isValid first normalises the text with
 * removeSeparators, then requires the whole result to match getPhoneNumberRE. Normalisation strips
 * whitespace, turns two consecutive separators into a ? that the pattern cannot match, and maps
 * the remaining dots and commas to dashes. As a result, the pattern only has to handle dashes.
 */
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
 * This class performs text validation: valid phone number for field
 *  
 *	It is a singleton class, with its sole instance available via {@link #getInstance()}.
 */
public class PhoneNumberValidator extends TextValidator {
	private static Log sLog = LogFactory.getLog(PhoneNumberValidator.class);
	private static final PhoneNumberValidator sInstance = new PhoneNumberValidator();


	private PhoneNumberValidator() {

	}

	public static PhoneNumberValidator getInstance() {
		return sInstance;
	}
	

	/**
	 * An international prefix, when present, must be followed by a bracketed or dash-enclosed
	 * group. +1-555-1234 matches as +1, -555- and 1234, while +15551234 does not match.
	 */
	private String getPhoneNumberRE() {

		// Optional international prefix (plain or in parentheses) followed by digits
		// in parentheses or between dashes, an optional leading zero and the
		// national number, optionally enclosed in parentheses.
		final String phoneREString = "(^"
			+"((\\+[1-9][0-9]{0,2}|(\\(\\+[1-9][0-9]{0,2}\\)))"
				+"(\\([0-9]*\\)|-[0-9]*-)"
			+")?"
			+"[0]?"
			+"((\\([1-9a-zA-Z][a-zA-Z0-9\\-]*\\))|([1-9a-zA-Z][a-zA-Z0-9\\-]*))"
			+"$)";

		return (phoneREString);
	}
	
	
	private String removeSeparators(String pValue) {

		String cleanVal = pValue;

		// remove all white-space characters
		cleanVal = cleanVal.replaceAll("\\s","");

		// Multiple sequenced non-digit separator characters are disallowed
		// replacing them with ? char
		cleanVal = cleanVal.replaceAll("\\.[\\.|\\-|,]|-[\\.|\\-|,]|,[\\.|\\-|,]", "?");

		// replacing leading non-digit separator character with ? char
		cleanVal = cleanVal.replace("^[\\.|-|,]", "?");
		cleanVal = cleanVal.replace("^\\+[\\.|-|,]", "?");

		// replacing trailing non-digit separator character with ? char
		cleanVal = cleanVal.replace("[\\.|\\-|,]$", "?");

		// Normalize all other non-digit separator chars to - char
		cleanVal = cleanVal.replaceAll("[\\.|\\-|,]","-");

		return (cleanVal);
	}
	
	@Override
	protected boolean isValid(IDBTypeHandler pType, Object pFieldValue) {

		// The cast requires the value to be a String.
		String cleanValue = removeSeparators((String)pFieldValue);
		return cleanValue.matches(getPhoneNumberRE());
	}

	@Override
	protected void printValidValidationError(IDBTypeHandler pType, BOTypeHelper pBoHelper, Object pFieldValue) throws ValidationException {
		if(sLog.isLoggable(Level.SEVERE)) {			
			String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0250E_Error_Is_Not_Valid_Label_And_Required, 
					new Object[] { pBoHelper.getLabel(), pBoHelper.isMandatory() });
			sLog.severe(msg);
		}

		List<String> exceptionData = new ArrayList<String>();
		exceptionData.add(pBoHelper.getLabel());
		exceptionData.add(pBoHelper.getName());

		throw new ValidationException(exceptionData);
	}
}
