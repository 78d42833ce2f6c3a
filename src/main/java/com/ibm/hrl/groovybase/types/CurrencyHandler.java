/*
 * Maps a currency attribute to a two-place decimal column. Business-object strings become
 * BigDecimal for insert and update, and result-row decimals come back as decimal strings. The
 * class passes itself as the closure to the base fragment builders and to the helper's spreadsheet
 * export, so convertFromBusinessObject and setCellValue are called back from there. roundCurrency
 * offers a separate two-place rounding, and free-text search matches the column only by equality
 * with numeric text.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.WhereClauseBuilder;
import com.ibm.hrl.groovybase.types.validation.CurrencyValidator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * 
 * This class is basically a DECIMAL type with exactly 2 decimal places used to represent the price type. 
 */
public class CurrencyHandler extends SimpleDBTypeBase implements IBO2Spreadsheet, IObjectClosure {
    /**
     * Eighteen digits in total with two after the point, matching the two-place scale that
     * roundCurrency produces.
     */
    private static final String DB_TYPE = "DECIMAL (18,2)";

    /**
     * The bounds are stored by setMaxMinValues and only read back through the getters; nothing in
     * this class compares values against them.
     */
    private boolean mIsMaxUnbounded;
    private boolean mIsMinUnbounded;
    private Double mMaxValue;
    private Double mMinValue;

    private String mCurrencyCode;

    /**
     * Registering this handler as the helper's spreadsheet closure makes the helper's Excel export
     * call setCellValue below for this attribute.
     */
    public CurrencyHandler(String pAttributeName, boolean pIsMandatory) {
        super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
        mBOHelper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
        mBOHelper.setBO2SpreadsheetClosure(this);
        mBOHelper.setStyle(4);
    }

    public void setMaxMinValues(boolean pIsMaxBounded, Double pMaxValue, boolean pIsMinBounded, Double pMinValue) {
        mIsMaxUnbounded = pIsMaxBounded;
        mIsMinUnbounded = pIsMinBounded;
        mMaxValue = pMaxValue;
        mMinValue = pMinValue;
    }

    public boolean isIsMaxUnbounded() {
        return mIsMaxUnbounded;
    }

    public boolean isIsMinUnbounded() {
        return mIsMinUnbounded;
    }

    public Double getMaxValue() {
        return mMaxValue;
    }

    public Double getMinValue() {
        return mMinValue;
    }

    /**
     * Normalises the input to a BigDecimal, rounds it to 15 significant digits, then to two places
     * half-up, and returns the text, e.g. "12.345" gives "12.35". An empty string is returned as
     * "", and a non-numeric string makes the BigDecimal constructor throw NumberFormatException.
     */
    public Object roundCurrency(Object pFieldValue) {
        BigDecimal fieldValue;
        // pFieldValue could be a String or a Double object
        if (pFieldValue instanceof String) {
            if ("".equals(pFieldValue)) {
                return "";
            }
            fieldValue = new BigDecimal((String) pFieldValue);
        } else if (pFieldValue instanceof Double) {
            fieldValue = new BigDecimal(((Double) pFieldValue).doubleValue());
        } else if (pFieldValue instanceof BigDecimal) {
            fieldValue = (BigDecimal) pFieldValue;
        } else {
            fieldValue = new BigDecimal(pFieldValue.toString());
        }
        // A Double converted through new BigDecimal(double) keeps its exact binary value, so 2.675
        // is really 2.67499999999999982...; cutting to 15 digits first makes it 2.67500000000000,
        // which then rounds to 2.68 instead of 2.67.
        fieldValue = fieldValue.round(new MathContext(15)); // limit to 15 significant digits
        fieldValue = fieldValue.setScale(2, RoundingMode.HALF_UP); // scale of 2, rounding half up

        return fieldValue.toString();
    }

    /**
     * Builds the string form of the column's BigDecimal, adding ".0" when it has no point (12
     * becomes "12.0") and a leading "0" when it starts with a point. A null column stores null
     * under the attribute name.
     */
    @Override
    public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs) throws FreedomException {
        BigDecimal currencyDecimal = (BigDecimal) pRs.get(mDBFieldName);
        String currencyString;
        if (null != currencyDecimal) {
            currencyString = currencyDecimal.toString();
            if (! currencyString.contains(".")) {
                currencyString += ".0";
            } else if (currencyString.charAt(0) == '.') {
                currencyString = "0" + currencyString ;
            }
        } else {
            currencyString = null;
        }
        pBusinessObject.put(mAttributeName, currencyString);
    }

    /**
     * Only numeric search text can match a currency, and only by equality; the date text is
     * ignored, and an empty builder adds no condition.
     */
    @Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue) {
        if (pIsANumber) {
            return generateWhereFragment(mDBFieldName, pValue, FilterConditionsParser.OP_CLOSURES.get("equals"));
        } else {
            return new WhereClauseBuilder(); // nop
        }
    }

    /**
     * Passing this as the closure lets the base fragment builder call convertFromBusinessObject;
     * the insert override below does the same.
     */
    @Override
    public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject) {
        return super.generateUpdateFragment(pBusinessObject, this);
    }

    @Override
    public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject) {
        return super.generateInsertFragment(pBusinessObject, this);
    }

    /*
     * Converts the business object value to a BigDecimal for the database; empty values become null.
     */
    @Override
    public Object convertFromBusinessObject(Object pObject) {
        // Trims the text before parsing, so " 12.5 " becomes 12.5, while null or blank values
        // become null for the column; non-numeric text throws NumberFormatException.
        return null != pObject && !"".equals(pObject.toString().trim()) ? new BigDecimal(pObject.toString().trim())
                : null;
    }

    @Override
    public Object convertToBusinessObject(Object pObject) throws FreedomException {
        // Always throws; getRs2BusinessObject is the path this class uses to fill the business
        // object.
        throw new ServicesPlatformException(
                Messages.Groovy_CLFNI0218E_This_Method_Should_Never_Be_Invoked);
    }

    /**
     * When thrown to Excel, the CurrencyHandler is a double.
     */
    @Override
    public void setCellValue(HSSFCell pCell, Object pValue) {
        // Only String values are written, parsed as a double so the cell is numeric; any other
        // value type leaves the cell unset.
        if (pValue instanceof String) {
            Double value = Double.parseDouble(getNonNullString(pValue));
            pCell.setCellValue(value.doubleValue());
        }
    }

    /**
     * Returns the value associated with the Validator class
     */
    @Override
    protected IModelPropertyValidation getValidator() {
        return CurrencyValidator.getInstance();

    }

    @Override
    public String getDataType() {
        return "decimal";
    }

  public String getCurrencyCode() {
    return mCurrencyCode;
  }

  public void setCurrencyCode(String pCurrencyCode) {
    this.mCurrencyCode = pCurrencyCode;
  }
}
