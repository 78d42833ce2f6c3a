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
 * Weblink validator class
 */
public class WeblinkValidator extends EmailValidator {
    
    /**
     * Messages from this class are logged under the TimeValidator logger name.
     */
    private static Log sLog = LogFactory.getLog(TimeValidator.class);

    private static final WeblinkValidator sInstance   = new WeblinkValidator();

    //private constructor
    private WeblinkValidator() {
    }

    public static WeblinkValidator getInstance(){
        return sInstance;
    }
 
    /**
     * Get the URL Regular Expression
     * 
     * @return the Regular Expression for Weblink
     */
    private String getUrlRE() {
        return "((notes|notesdomino|https?|ftps?)\\://)(.+)";
    }

    /**
     * Return whether or not the fieldValue is a valid weblink
     *
     * @param pType the type handler
     * @param pFieldValue the field value
     *
     * @return whether or not the field is valid
     */
    @Override
    protected boolean isValid(IDBTypeHandler pType, Object pFieldValue){
        String text = ((String)pFieldValue).toLowerCase();

        // String.matches requires the whole text to match, not just a prefix.
        return text.matches(getUrlRE());
    }

    /**
     * Print a validation error message
     *
     * @param pType the type handler
     * @param pBoHelper the BOTypeHelper
     * @param pFieldValue the value which is invalid
     *
     * @throws ValidationException thrown with list of error fields
     */
    @Override
    protected void printValidValidationError(IDBTypeHandler pType,
                                             BOTypeHelper pBoHelper, Object pFieldValue)
        throws ValidationException {

        // Only the label and mandatory flag go into this message, with no bounds.
        if (sLog.isLoggable(Level.SEVERE)) {
            String msg = LocalizedStringFormat.bind(Messages.Groovy_CLFNI0250E_Error_Is_Not_Valid_Label_And_Required,
                                                new Object[]{pBoHelper.getLabel(), pBoHelper.isMandatory()}
            );
            sLog.severe(msg);
        }

        List<String> exceptionData = new ArrayList<String>();
        exceptionData.add(pBoHelper.getLabel());
        exceptionData.add(pBoHelper.getName());        
        throw new ValidationException(exceptionData);
    }

}
