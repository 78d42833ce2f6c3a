package com.ibm.hrl.groovybase.types.validation;

import com.ibm.form.nitro.service.data.IBusinessObjectHandler;
import com.ibm.form.nitro.service.data.IDBTypeHandler;
import com.ibm.form.nitro.service.data.ValidationException;
import com.ibm.hrl.groovybase.types.BOTypeHelper;

import java.util.Map;

/**
 * an interface for a BO field value validator.
 */
public interface IModelPropertyValidation {
    /**
     * validate a certain property of a business object
     * @param pType - the type handler of the property to validate
     * @param pNewValues - the new values of the BO
     * @param pOldValues - the old values of the BO
     * @param pBoHandler - the BO handler of the BO to validate
     * @param pBoHelper - the schema helper of the BO to validate
     * @throws ValidationException - when the validation fails
     */
    public void validate(IDBTypeHandler pType, Map<String, Object> pNewValues, Map<String, Object> pOldValues, IBusinessObjectHandler pBoHandler, BOTypeHelper pBoHelper) throws ValidationException;
}
