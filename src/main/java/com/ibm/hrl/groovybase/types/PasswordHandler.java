package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.hrl.groovybase.InsertFragmentBuilder;
import com.ibm.hrl.groovybase.UpdateFragmentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The business data generator for the password type of fields.
 */
public class PasswordHandler extends TextFieldHandler {
    /**
     * Constructs a instance of the class.
     *
     * @param pAttributeName the name of the attribute whose content is handled by this handler
     * @param pIsMandatory   {@code true} if mandatory
     */
    public PasswordHandler(String pAttributeName, boolean pIsMandatory) {
        super(pAttributeName, pIsMandatory);
    }

    /**
     * Generates the INSERT statement fragment for inserting the data into the database.
     *
     * @param pBusinessObject a Business Object represented in flat view
     * @param pObjectClosure  the object closure passed on to the base handler
     * @param pEmptyValue     if {@code true}, an empty value is being passed to the DB
     *
     * @return {@link com.ibm.form.nitro.service.data.IInsertFragment}
     */
    public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject, IObjectClosure pObjectClosure,
            boolean pEmptyValue) {
        // When an empty value is requested, the field is written as an empty string
        // instead of the value taken from the business object.
        if (pEmptyValue) {
            // The list holds the one bound parameter for the single "?" placeholder, so the two
            // must stay equal in number and order.
            List<Object> values = new ArrayList<Object>();
            values.add("");
            // The column receives an empty string rather than null, so a stored password is
            // overwritten with "" and not left unset.
            return new InsertFragmentBuilder(mDBFieldName, "?", values);
        }
        else {
            // The two-argument base method knows nothing of pEmptyValue; only the branch above
            // acts on it.
            return super.generateInsertFragment(pBusinessObject, pObjectClosure);
        }
    }

    /**
     * Generates the UPDATE query fragment for updating a database table row.
     *
     * @param pBusinessObject a Business Object represented in flat view
     * @param pObjectClosure  the object closure passed on to the base handler
     * @param pEmptyValue    if {@code true}, an empty value is being passed to the DB
     *
     * @return {@link com.ibm.form.nitro.service.data.IUpdateFragment}
     */
    public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject,
            IObjectClosure pObjectClosure, boolean pEmptyValue) {
        // When an empty value is requested, the field is written as an empty string
        // instead of the value taken from the business object.
        if (pEmptyValue) {
            List<Object> values = new ArrayList<Object>();
            values.add("");
            // The fragment is "column=?" with one bound "", so an update always writes the column
            // instead of skipping it.
            return new UpdateFragmentBuilder(mDBFieldName + "=?",  values);
        } else {
            return super.generateUpdateFragment(pBusinessObject, pObjectClosure);
        }
    }
}
