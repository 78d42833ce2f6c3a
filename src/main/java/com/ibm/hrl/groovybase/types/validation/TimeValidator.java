/*
 * Checks time-of-day values against the HH:mm pattern and the optional lower and upper bounds of a
 * TimeHandler. On failure it logs a localized message and throws. isValid performs the check and
 * printValidValidationError reports the failure; one shared instance serves every caller.
 */
package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringFormat;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.types.BOTypeHelper;
import com.ibm.hrl.groovybase.types.TimeHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class TimeValidator extends BaseDateTimeValidator {
    
    /**
     * The format check and both bound comparisons use this same pattern.
     */
    public static final String TIME_FORMAT = "HH:mm";
    
    private static final Log sLog = LogFactory.getLog(TimeValidator.class);
    private static final BaseDateTimeValidator sInstance = new TimeValidator();

    private TimeValidator(){}

    /**
     * @return Validator instance
     */
    public static BaseDateTimeValidator getInstance(){
        return sInstance;
    }
    
    @Override
    protected boolean isValid(IDBTypeHandler pType, Object pFieldValue) {
        // Throws ClassCastException when the handler is not a TimeHandler.
        TimeHandler timeType = (TimeHandler)pType;
        
        // The format is checked first, so the bound comparisons only run once validateDateTime
        // accepts the value.
        if(!validateDateTime(pFieldValue, TIME_FORMAT)) {
            return false;
        }    
        // An unbounded minimum skips this check. The true argument marks the lower-bound
        // comparison, and the false argument below marks the upper one.
        if(!timeType.isIsMinUnbounded() && !compare(pFieldValue, TIME_FORMAT, 
                timeType.getMinValue(), true)) {
            return false;
        }
        if(!timeType.isIsMaxUnbounded() && !compare(pFieldValue, TIME_FORMAT, 
                timeType.getMaxValue(), false)) {
            return false;
        }
        return true;
    }

    @Override
    protected void printValidValidationError(IDBTypeHandler pType,
                                             BOTypeHelper pBoHelper, Object pFieldValue)
        throws ValidationException {
        
        // Only the logging depends on the level. The exception is always thrown, so this method
        // never returns normally.
        if (sLog.isLoggable(Level.SEVERE)) {
            TimeHandler timeType = (TimeHandler)pType;
            String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0248E_Error_Is_Not_Valid_DateTime,
                                                new Object[]{pBoHelper.getLabel(), pBoHelper.isMandatory(),
                                                             timeType.getMinValue(), 
                                                             timeType.getMaxValue()});
            sLog.severe(msg);
        }

        // The exception data holds the label first, then the field name.
        List<String> exceptionData = new ArrayList<String>();
        exceptionData.add(pBoHelper.getLabel());
        exceptionData.add(pBoHelper.getName());        
        throw new ValidationException(exceptionData);
    }

}
