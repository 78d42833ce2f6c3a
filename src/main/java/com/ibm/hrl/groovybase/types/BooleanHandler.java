/*
 * Maps a boolean attribute onto one SMALLINT column, storing 1 for true and 0 for anything else,
 * and reads stored values back as the strings "true" or "false". The handler passes itself as the
 * IObjectClosure to the inherited result-set, insert and update helpers. That way every value
 * going to or from the database passes through convertFromBusinessObject or
 * convertToBusinessObject. Filters and free-text search build their conditions on the same
 * converted 0/1 value, so a search for "true" compares the column with 1.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IFilterCondition;
import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.freedom.FreedomException;
import com.ibm.hrl.groovybase.BasicValidators;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.WhereClauseBuilder;
import com.ibm.hrl.groovybase.types.validation.BooleanValidator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;

import java.util.Map;

public class BooleanHandler extends SimpleDBTypeBase implements IObjectClosure {

    private final static String DB_TYPE = "SMALLINT";

    public BooleanHandler(String pAttributeName) {
        super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
        // The business-object helper for this attribute is built with its mandatory flag set to
        // true.
        mBOHelper = new SimpleBOTypeHelper(pAttributeName, true);
    }

    @Override
    protected IModelPropertyValidation getValidator()
    {
        return BooleanValidator.getInstance();
    }

    @Override
    public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs) throws FreedomException {
        super.getRs2BusinessObject(pBusinessObject, pRs, this);
    }

    @Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue) {
        // Free-text input that isn't a valid boolean gives an empty where clause, so this column
        // adds no condition to the search instead of matching a converted 0.
        if (BasicValidators.getBooleanValidator().validate(pValue)) {
            return generateWhereFragment(mDBFieldName, pValue, FilterConditionsParser.OP_CLOSURES.get("equals"));
        } else {
            return new WhereClauseBuilder();
        }
    }

    @Override
    public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject) {
        return super.generateUpdateFragment(pBusinessObject, this);
    }

    @Override
    public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject) {
        return super.generateInsertFragment(pBusinessObject, this);
    }

    @Override
    public IWhereClause generateWhereFragment(String pFieldName, Object pValue, IFilterCondition pFilterClosure, String pExpression, String pTablePrefix) {
        // pFieldName is not used: the condition always targets this handler's own column, with the
        // table alias and a dot in front when one is given, and the value is first turned into 1
        // or 0.
        return pFilterClosure.getFilterCondition((pTablePrefix == null ? "" : (pTablePrefix + ".")) + mDBFieldName, this, convertFromBusinessObject(pValue));
    }

    @Override
    public Object convertFromBusinessObject(Object pValue) {
        if (null != pValue) {
            // Matching ignores case, so "TRUE", "t" and "1" become 1, while null, "false", "yes"
            // or "2" all fall through to 0.
            String booleanString = pValue.toString().toLowerCase();
            if (booleanString.equals("true") ||
                    booleanString.equals("t") ||
                    booleanString.equals("1"))
                return 1;
        }
        return 0;
    }

    @Override
    public Object convertToBusinessObject(Object pObject) throws FreedomException {
        if (null != pObject) {
            // Values that are not Integers are parsed from their string form, so a String "0"
            // works, while a non-numeric string makes parseInt throw NumberFormatException; any
            // nonzero number, such as -1 or 5, reads back as "true".
            Integer intValue = (pObject instanceof Integer) ? ((Integer) pObject).intValue() : Integer.parseInt(pObject.toString());
            return (0 == intValue) ? "false" : "true";
        }
        // A database NULL stays null instead of being read as "false".
        return null;
    }

    @Override
    public String getDataType() {
        return "boolean";
    }

}
