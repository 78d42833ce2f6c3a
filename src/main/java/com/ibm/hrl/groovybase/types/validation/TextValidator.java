/*
 * Defines the plain text rules for the base validation hooks: null or a zero-length string form
 * counts as empty, every value is valid, and the error hook does nothing.
 */
package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.hrl.groovybase.types.BOTypeHelper;

/**
 * Text Field Validator class. 
 */
public class TextValidator extends BasicValidation {

    private static final TextValidator sInstance   = new TextValidator();
    
    /**
     * Protected so that subclasses such as the bounded text validator can extend it.
     */
    protected TextValidator(){}
    
    /**
     * Get Singleton instance
     *
     * @return Singleton instance
     */
    public static TextValidator getInstance(){
        return sInstance;
    }
    
    @Override
    protected boolean isEmpty(IDBTypeHandler pType, Object pFieldValue) {
        return pFieldValue == null || pFieldValue.toString().length() <= 0;
    }

    @Override
    protected void printValidValidationError(IDBTypeHandler pType,
                                             BOTypeHelper pBoHelper, Object pFieldValue)
        throws ValidationException {}

    @Override
    protected boolean isValid(IDBTypeHandler pType, Object pFieldValue) {
        return true;
    }
}
