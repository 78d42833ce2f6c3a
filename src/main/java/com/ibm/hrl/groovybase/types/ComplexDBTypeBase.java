/*
 * Shared base for attributes that span several database columns. Two maps keyed by business-object
 * field name drive all of it: mDBFieldNames gives each field's column and mDBFieldTypes gives its
 * SQL type. Create, select and insert fragments include only fields that have a type, while update
 * fragments use every entry of the map passed in. Values are read from a nested map stored under
 * the attribute name, or from the business object itself when no such map exists, and an
 * IObjectClosure can convert them on the way to the database. Where clauses either join all
 * columns into one string for a whole-attribute search or target one mapped column.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IFilterCondition;
import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.InsertFragmentBuilder;
import com.ibm.hrl.groovybase.UpdateFragmentBuilder;
import com.ibm.hrl.groovybase.WhereClauseBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ComplexDBTypeBase extends DBTypeBase
{

    /**
     * Maps each business-object field name to its column name; two constructors leave it null
     * until setDBFieldNames is called, and most methods dereference it.
     */
    protected Map<String, String> mDBFieldNames;
    /**
     * Maps each business-object field name to its SQL type; a field with no entry here is left out
     * of the create, select and insert fragments.
     */
    protected Map<String, String> mDBFieldTypes;

    ComplexDBTypeBase(String pAttributeName)
    {
        super(pAttributeName);
    }

    ComplexDBTypeBase(String pAttributeName, Map<String, String> pDBFieldNames, Map<String, String> pDBTypes)
    {
        super(pAttributeName);
        mDBFieldNames = pDBFieldNames;
        mDBFieldTypes = pDBTypes;
    }

    ComplexDBTypeBase(String pAttributeName, Map<String, String> pDBTypes)
    {
        this(pAttributeName, null, pDBTypes);
    }

    /**
     * Set the DB names of the field
     *
     * @param pDBFieldNames The DB names of the field
     */
    public void setDBFieldNames(Map<String, String> pDBFieldNames)
    {
        mDBFieldNames = pDBFieldNames;
    }

    public boolean containsField(String pBOFieldName)
    {
        // A field mapped to a null column counts as absent, the same as a field that isn't in the
        // map.
        return (null != mDBFieldNames.get(pBOFieldName));
    }

    public Set<String> getDBFields()
    {
        return mDBFieldNames.keySet();
    }

    public String mapDBFieldName(String pField)
    {
        return mDBFieldNames.get(pField);
    }

    public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs, IObjectClosure pObjectClosure) throws FreedomException
    {
        // Create an inside map
        pBusinessObject.put(mAttributeName, new HashMap<String, Object>());
        for (Map.Entry<String, String> entry : mDBFieldNames.entrySet())
        {
            Map<String, Object> map = (Map<String, Object>) pBusinessObject.get(mAttributeName);
            map.put(entry.getKey(), pRs.get(entry.getValue()));
        }
    }

    /**
     * Builds the column-definition list in the map's iteration order. For example, names
     * {street->ST, zip->ZP} with types {street->VARCHAR(50), zip->INT} and mIsUnique set give "ST
     * VARCHAR(50),ZP INT, UNIQUE (ST,ZP)".
     */
    public String generateCreateFragment()
    {
        StringBuilder returnStatement = new StringBuilder();
        StringBuilder uniqueStatement = new StringBuilder();
        // i counts only the columns actually written, so skipping an untyped field leaves no stray
        // comma.
        int i = 0;
        for (Map.Entry<String, String> entry : mDBFieldNames.entrySet())
        {
            String internalFieldName = entry.getKey();
            String dbFieldName = entry.getValue();
            String dbType = mDBFieldTypes.get(internalFieldName);
            if (dbType != null)
            {
                if (i != 0)
                {
                    returnStatement.append(",");
                }

                returnStatement.append(dbFieldName);
                returnStatement.append(" ");
                returnStatement.append(dbType);

                if (mIsUnique)
                {
                    if (i > 0)
                    {
                        uniqueStatement.append(",");
                    }
                    uniqueStatement.append(dbFieldName);
                }
                i++;
            }
        }

        if (mIsUnique)
        {
            returnStatement.append(", UNIQUE (");
            returnStatement.append(uniqueStatement);
            returnStatement.append(")");
        }
        return returnStatement.toString();
    }

    public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject, IObjectClosure pObjectClosure) {
        return generateUpdateFragment(pBusinessObject, mDBFieldNames, pObjectClosure);
    }

    public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject, Map<String, String> pBDMap) {
        return generateUpdateFragment(pBusinessObject, pBDMap, null);
    }

    /**
     * Produces "col1=?,col2=?" with the values in the same order. Unlike insert, fields with no
     * type are still included, and the closure then receives a null dbType. A null map gives an
     * empty statement and an empty value list.
     */
    public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject, Map<String, String> pBDMap, IObjectClosure pObjectClosure)
    {
        StringBuilder returnKeyStatement = new StringBuilder();
        List<Object> returnValues = new ArrayList<Object>();

        if (null != pBDMap)
        {
            int i = 0;
            for (Map.Entry<String, String> entry : pBDMap.entrySet())
            {
                String boFieldName = entry.getKey();
                String dbFieldName = entry.getValue();
                if (i != 0)
                {
                    returnKeyStatement.append(",");
                }

                // check if the value to set is a lower attribute map
                Object boFieldValue = getAttributeValue(pBusinessObject).get(boFieldName);

                // Convert the value with the closure, if one is given
                String dbType = mDBFieldTypes.get(boFieldName);
                if (pObjectClosure != null)
                    boFieldValue = pObjectClosure.convertFromBusinessObject(boFieldValue, dbType);

                returnKeyStatement.append(dbFieldName);
                returnKeyStatement.append("=?");
                returnValues.add(boFieldValue);
                i++;
            }
        }
        return new UpdateFragmentBuilder(returnKeyStatement.toString(), returnValues);
    }

    public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject, IObjectClosure pObjectClosure)
    {
        // The mapping is copied so that removing "key" leaves mDBFieldNames untouched; the key
        // field is never part of an insert.
        Map<String, String> dbMap = new HashMap<String, String>();
        dbMap.putAll(mDBFieldNames);
        dbMap.remove("key");
        return generateInsertFragment(pBusinessObject, dbMap, pObjectClosure);
    }

    public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject, Map<String, String> pBDMap) {
        return generateInsertFragment(pBusinessObject, pBDMap,null);
    }

    /**
     * Produces a column list, a placeholder list and a value list that line up. For example, typed
     * fields street->ST and zip->ZP give "ST,ZP", "?,?" and the two values in that order.
     */
    public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject, Map<String, String> pBDMap, IObjectClosure pObjectClosure)
    {
        StringBuilder returnKeyStatement = new StringBuilder();
        List<Object> returnValues = new ArrayList<Object>();
        StringBuilder returnPlaceHolders = new StringBuilder();

        if (null != pBDMap)
        {
            int i = 0;
            for (Map.Entry<String, String> entry : pBDMap.entrySet())
            {
                String internalFieldName = entry.getKey();
                String dbFieldName = entry.getValue();
                String dbType = mDBFieldTypes.get(internalFieldName);
                if (dbType != null)
                {
                    if (i != 0)
                    {
                        returnKeyStatement.append(",");
                        returnPlaceHolders.append(",");
                    }

                    returnKeyStatement.append(dbFieldName);
                    returnPlaceHolders.append("?");
                    Object boFieldValue = getAttributeValue(pBusinessObject).get(internalFieldName);

                    if (pObjectClosure != null)
                        boFieldValue = pObjectClosure.convertFromBusinessObject(boFieldValue, dbType);

                    returnValues.add(boFieldValue);
                    i++;
                }
            }
        }
        return new InsertFragmentBuilder(returnKeyStatement.toString(), returnPlaceHolders.toString(), returnValues);
    }

    /**
     * Helper method, used to return the value of the attribute within the BO
     *
     * @param pBusinessObject business object to work on
     * @return In case the value is a complex object (address, doccontent), return it, otherwise return the business object as is
     */
    protected Map<String, Object> getAttributeValue(Map<String, Object> pBusinessObject)
    {
        // Falling back to the whole business object lets callers pass either the full object or a
        // flat map that holds the fields directly.
        Map<String, Object> result = (Map<String, Object>) pBusinessObject.get(mAttributeName);
        return (null == result) ? pBusinessObject : result;
    }

    /**
     * Returns a quoted SQL literal so it can be joined between column values; subclasses can vary
     * it per field name.
     */
    protected String getSeparator(String pField) {
        return "' '";
    }

    @Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue)
    {
        // Complex types are not part of the free text search
        return new WhereClauseBuilder();
    }

    public IWhereClause generateWhereFragment(String pFieldName, Object pValue, IFilterCondition pFilterClosure, String pExpression, String pTablePrefix)
    {
        final StringBuilder expression = new StringBuilder();

        // A field name equal to the attribute name means a search across all columns as one
        // string; any other name selects a single inner field.
        boolean string = pFieldName.equals(mAttributeName);
        // DB2 and Derby wrap each field in VALUE() to replace NULLs
        String dbType = ThreadLocalStorage.getThreadLocal("DatabaseType", String.class);

        // The database type comes from thread-local storage, so the caller must set "DatabaseType"
        // on the current thread before building filters.
        boolean useValueFunction = dbType.equals("DB2") || dbType.equals("DERBY");
        if (string)
        {
            // We are searching upon ALL the keys
            for (Map.Entry<String, String> entry : mDBFieldNames.entrySet())
            {
                String name = entry.getKey();
                String field = entry.getValue();
                // With VALUE wrapping and columns A then B, the result is "VALUE(A,'') || VALUE('
                // ' || B, '')": the separator comes before each column after the first and sits
                // inside VALUE, so a NULL column adds nothing. Without wrapping the result is "A
                // || B".
                if (0 == expression.length()) {
                    // Nothing on this expression yet
                    if (!useValueFunction)
                        expression.append(field);
                    else {
                        expression.append("VALUE(");
                        expression.append(field);
                        expression.append(",'')"); // do not put NULL ...
                    }
                } else {
                    if (!useValueFunction) 
                        expression.append(" || ").append(field);
                    else {
                        expression.append(" || VALUE(");
                        // Add the separator between the values
                        expression.append(getSeparator(name));
                        expression.append(" || ").append(field);
                        expression.append(", '')"); // do not put NULL ...
                    }
                }
            }
        }
        else
        {
            // We are searching upon a specific field
            String actualFieldName = mDBFieldNames.get(pFieldName);
            expression.append((null == pTablePrefix) ? "" : pTablePrefix + ".").append(actualFieldName);
            // For a single field, whether it is upper-cased depends on whether its SQL type counts
            // as a string type.
            string = isString(mDBFieldTypes.get(pFieldName));
        }

        final String tmpString;
        // String comparisons ignore case because both the column expression and the value are
        // upper-cased, so "main st" is compared as "MAIN ST" against UPPER(...).
        if (string) {
            tmpString = ("UPPER(" + expression.toString() + ")");
            pValue = pValue.toString().toUpperCase();
        }
        else
            tmpString = expression.toString();

        return pFilterClosure.getFilterCondition(tmpString, this, pValue);
    }

    public String generateSelectFragment()
    {
        StringBuilder returnStatement = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, String> entry : mDBFieldNames.entrySet())
        {
            String internalFieldName = entry.getKey();
            String dbFieldName = entry.getValue();
            String dbType = mDBFieldTypes.get(internalFieldName);
            if (null != dbType)
            {
                // Columns are joined with " ," and only typed fields are selected, matching the
                // columns that the create fragment defines.
                if (0 != i) // ==> not the first column
                    returnStatement.append(" ,");
                returnStatement.append(dbFieldName);
                i++;
            }
        }

        return returnStatement.toString();
    }

    public String generateOrderByFragment()
    {
        // Orders by the column mapped to the "id" field, and returns null when there is no such
        // mapping.
        return mDBFieldNames.get("id"); // Simply order by the ID
    }

    public IWhereClause generateWhereFragment(String pFieldName, Collection<Object> pValue, IFilterCondition pFilterClosure, String pExpression, String pTablePrefix)
    {
        // Filters whose value is a collection are rejected with a localized error.
        throw new ServicesPlatformException(Messages.Groovy_CLFNI0218E_This_Method_Should_Never_Be_Invoked);
    }

    public String getDataType()
    {
        return "complex";
    }

}
