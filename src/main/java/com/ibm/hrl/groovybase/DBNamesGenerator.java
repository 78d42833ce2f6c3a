/*
 * Turns attribute names into lowercase database column names. Any name that the not-empty, length
 * or alphanumeric validator refuses causes a ServicesPlatformException. getDBFieldNames builds one
 * suffixed column name for each suffix-map entry from the same base name.
 */
package com.ibm.hrl.groovybase;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility class to convert strings to DB field names.
 *
 */
public class DBNamesGenerator {
	/**
	 * The limit handed to the length validator for every name, suffixed names included.
	 */
	public static final int MAX_LENGTH = 30;
	public static final String TABLE_NAME_PREFIX = "T";
	public static final String SCHEMA_NAME_PREFIX = "S";
	public static final String CONSTRAINT_NAME_PREFIX = "C";
	public static final String UNDER_SCORE = "_";

	
	public static final String getDBFieldName(final String pAttributeName){
		if (!validateFieldName(pAttributeName)) {
			throw new ServicesPlatformException(Messages.Groovy_CLFNI0233W_Field_Name_Is_Invalid_Id, //
					  new Object[] {pAttributeName});
		}
		// The name is lowercased only after validation, e.g. "Price" becomes "price".
		return pAttributeName.toLowerCase();
	}
	
	public static final Map<String,String> getDBFieldNames(final String pAttributeName, final Map<String,String> pSuffixMap){
		final Map<String,String> dbFieldNames = new HashMap<String, String>();
		String fieldName;
		// A null suffix map gives an empty map, not null.
		if (null != pSuffixMap) {
			for (Map.Entry<String,String> entry: pSuffixMap.entrySet()) {
				fieldName = getDBFieldName(pAttributeName)+UNDER_SCORE+entry.getValue();
				// validate again, the suffixed name may be too long or invalid
				if (!validateFieldName(fieldName)) {
					throw new ServicesPlatformException(Messages.Groovy_CLFNI0233W_Field_Name_Is_Invalid_Id,
							  new Object[] {fieldName});
				}
				// Result keys are the suffix map's keys; e.g. attribute "Price" with entry
				// cur→code forms "price_code" before that name is validated.
				dbFieldNames.put(entry.getKey(), fieldName.toLowerCase());
			}
		}
		return dbFieldNames; 
	}
	
	public static boolean validateFieldName (final String pFieldName) {
		final IBasicValidator lengthValidator = BasicValidators.getLengthValidator(MAX_LENGTH);
		final IBasicValidator notEmptyValidator = BasicValidators.getNotEmptyValidator();
		final IBasicValidator alphanumericValidator = BasicValidators.getAlphaNumericValidator();
		// The && chain stops at the first validator that fails, so the length and character checks
		// never run on a name the not-empty check rejects.
		return notEmptyValidator.validate(pFieldName) && lengthValidator.validate(pFieldName) && alphanumericValidator.validate(pFieldName);
		
	}
}
