package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IFilterCondition;
import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.freedom.FreedomException;
import com.ibm.hrl.groovybase.InsertFragmentBuilder;
import com.ibm.hrl.groovybase.UpdateFragmentBuilder;
import com.ibm.hrl.groovybase.WhereClauseBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helper class implementing common methods of database data types handlers.
 * <p/>
 */
public abstract class SimpleDBTypeBase extends DBTypeBase {

    /**
     * Database column name.
     */
    protected String mDBFieldName;
    /**
     * The SQL type text is copied verbatim into the create fragment, so subclasses change the
     * column size through setDBFieldType.
     */
    protected String mDBFieldType;

    SimpleDBTypeBase(String pAttributeName, String pDBFieldName, String pDBType) {
        super(pAttributeName);
        mDBFieldName = pDBFieldName;
        mDBFieldType = pDBType;
    }
    /**
     * helper method
     * @return true if mDBFieldType is a string type
     */
    public boolean isString (){
        return isString(mDBFieldType);
    }

    public void setDBFieldType(String pDBFieldType) {
        mDBFieldType = pDBFieldType;
    }
    /**
     * Adds extracted data to provided business object instance.<br>
     * Based on provided recordset, spawns one BO instance.<br>
     * Uses object closure to modify retrieved data.
     *
     * @param pBusinessObject Business object instance to be filled with extracted data.
     * @param pRs             Database query recordset.
     * @param pObjectClosure  Object closure.
     * @see DBTypeBase#getRs2BusinessObject(java.util.Map, java.util.Map, com.ibm.form.nitro.service.data.IObjectClosure)
     */
    @Override
    public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs, IObjectClosure pObjectClosure) throws FreedomException {
        // The recordset is read by column name, and a missing key yields null. When an object
        // closure is given, it converts the raw database value before it is stored under the
        // attribute name.
        Object value = pRs.get(mDBFieldName);
        if (pObjectClosure != null) {
            value = pObjectClosure.convertToBusinessObject(value);
        }
        pBusinessObject.put(mAttributeName, value);
	}

    /**
     * Generates SQL CreateFragment for this column.
     *
     * @return SQL create table fragment.
     */
    @Override
    public String generateCreateFragment() {
        // With a unique column, the fragment looks like "NAME VARCHAR(100), UNIQUE (NAME)". The
        // constraint is a separate table element, so the fragment only fits inside a CREATE TABLE
        // column list.
        StringBuilder createFragment = new StringBuilder(mDBFieldName);
        createFragment.append(" ");
        createFragment.append(mDBFieldType);
        if (mIsUnique) {
            createFragment.append(", UNIQUE (");
            createFragment.append(mDBFieldName);
            createFragment.append(")");
        }
        return createFragment.toString();
    }

    /**
     * Generates SQL UpdateFragment for this column.
     *
     * @param pBusinessObject Business object instance.
     * @return SQL update table fragment.
     */
    @Override
    public IUpdateFragment generateUpdateFragment(
            Map<String, Object> pBusinessObject, IObjectClosure pObjectClosure) {
        // The closure converts the business value to its database form before binding.
        Object boFieldValue = pBusinessObject.get(mAttributeName);
        if (pObjectClosure != null) {
            boFieldValue = pObjectClosure.convertFromBusinessObject(boFieldValue);
        }

        List<Object> values = new ArrayList<Object>();
        values.add(boFieldValue);
        // A single placeholder is used, so the values list holds exactly one entry.
        return new UpdateFragmentBuilder(mDBFieldName + "=?", values);
    }

    /**
     * Generates SQL InsertFragment for this column.
     *
     * @param pBusinessObject Business object instance.
     * @return SQL insert table fragment.
     */
    @Override
    public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject, IObjectClosure pObjectClosure) {
        Object boFieldValue = pBusinessObject.get(mAttributeName);
        if (pObjectClosure != null) {
            boFieldValue = pObjectClosure.convertFromBusinessObject(boFieldValue);
        }

        List<Object> values = new ArrayList<Object>();
        values.add(boFieldValue);
        return new InsertFragmentBuilder(mDBFieldName, "?", values);
    }

	
	/**
	 * Non-text columns contribute an empty clause to free-text search, and text handlers override
	 * this.
	 */
	@Override
	public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue) {
		// this only applies to text fields
		return new WhereClauseBuilder();
    }

    @Override
    public IWhereClause generateWhereFragment(String pFieldName,
            Object pValue, IFilterCondition pFilterClosure,String pExpression, String pTablePrefix) {

    	StringBuilder embedExpression= new StringBuilder();
    	// An explicit expression replaces the column. The table prefix applies only when there is
    	// no expression, so prefix "T" and column "NAME" give "T.NAME".
    	if (null == pExpression) {
	    	embedExpression.append( null == pTablePrefix ? "" : pTablePrefix +".");
	    	embedExpression.append(mDBFieldName);
    	}
    	else {
    		embedExpression.append(pExpression);
    	}
    	// TODO: i18n handling
    	String tmpString;
    	// String columns compare case-insensitively by folding both sides the same way. Java
    	// upper-cases "ß" to "SS", which would change the value's length, so values with "ß" are
    	// lower-cased and compared against LOWER(column) instead. The value must be non-null here.
    	if (isString()) {
        	pValue=  pValue.toString();
    		if (((String) pValue).contains("ß") ) {
    			tmpString = "LOWER("+embedExpression.toString()+")";
                pValue = ( (String) pValue).toLowerCase(); 
    		}
    		else {
	    		tmpString = "UPPER("+embedExpression.toString()+")";
	            pValue = ( (String) pValue).toUpperCase();
    		}
    	}
    	else {
    		tmpString =embedExpression.toString();
    	}
        
        final IWhereClause whereClause = pFilterClosure.getFilterCondition(
                tmpString, this, pValue);
        
        return (whereClause);
    }

     @Override
     public IWhereClause generateWhereFragment(String pFieldName,
             Collection<Object> pValue, IFilterCondition pFilterClosure,
             String pExpression, String pTablePrefix) {
     	StringBuilder embedExpression= new StringBuilder();
     	if (null == pExpression) {
	     	embedExpression.append( null == pTablePrefix ? "" : pTablePrefix +".");
	    	embedExpression.append(mDBFieldName);
     	}
     	else {
     		embedExpression.append(pExpression);
     	}
     	String tmpString;
     	// Every element is case-folded through toString, so null elements must not occur. A null
     	// collection becomes an empty list. If any element contains "ß", all elements are
     	// lower-cased and compared against LOWER(column), as in the single-value case.
     	if (isString()) {
             boolean useLower = false;
             if (null != pValue) {
             	for (Object easyEntry: pValue) {
             		useLower |= easyEntry.toString().contains("ß");
             	}
             }
     		tmpString = (useLower ? "LOWER(" : "UPPER(")+embedExpression.toString()+")";

             List<Object> newList = new ArrayList<Object>();
             if (null != pValue) {
             	for (Object easyEntry: pValue) {
             		newList.add(useLower ? easyEntry.toString().toLowerCase() : easyEntry.toString().toUpperCase());
             	}
             }
             pValue = newList;
     	}
     	else {
     		tmpString =embedExpression.toString();
     		// nothing to do
     	}

         final IWhereClause whereClause = pFilterClosure.getFilterCondition(
                 tmpString, this, pValue);
         return (whereClause);

     } 

      
       @Override
       public String generateSelectFragment() {
       	return mDBFieldName;
       }

       @Override
       public String generateOrderByFragment() {
       	return mDBFieldName;
       }


    /**
     * Returns max length of a value the handler can process.
     *
     * @return max length of a value the handler can process.
     */
    public int maxLength() {
        // The base class reports 0, and handlers with a length limit override this.
        return 0;
    }

    /**
     *
     * @return string data type.
     */
    @Override
    public String getDataType() {
        return "string";
    }
}
