/*
 * Maps a numeric attribute to a DECIMAL (22,6) column, or to BIGINT when the type is "integer",
 * each with its own cell style. Insert and update fragments pass this handler as the object
 * callback, so stored values go through convertFromBusinessObject. convertToBusinessObject always
 * throws. The handler also keeps range bounds and decimal places, rounds values to strings in
 * roundByDecimalPlaces, and exports Long, BigDecimal or Double values as numeric cells.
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
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.NumberValidator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * 
 * 
 *         Handle a simple BigDecimal attribute
 */
public class NumberHandler extends SimpleDBTypeBase implements
		IBO2Spreadsheet, IObjectClosure {

	private static final String DEC_DB_TYPE = "DECIMAL (22,6)";
	private static final String INT_DB_TYPE = "BIGINT";

	private String mType;
	private boolean mIsMaxUnbounded;
	private boolean mIsMinUnbounded;
	private double mMaxValue;
	private double mMinValue;

	// default will be 2, but leaving the possibility to 0 decimal places
	private Integer mDecimalPlaces;

	public NumberHandler(final String pAttributeName,
			final boolean pIsMandatory) {

		super(pAttributeName, DBNamesGenerator
				.getDBFieldName(pAttributeName), DEC_DB_TYPE);

		mBOHelper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
		mBOHelper.setBO2SpreadsheetClosure(this);

	}

	public void setType(String pType) {

		mType = pType;
		// Any type other than "integer", including null, falls back to the decimal column and cell
		// style 7.
		if ("integer".equals(pType)) {
			setDBFieldType(INT_DB_TYPE);
			// integer cell style
			mBOHelper.setStyle(6);

		} else {
			setDBFieldType(DEC_DB_TYPE);
			// decimal cell style
			mBOHelper.setStyle(7);
		}

	}

	public void setMaxMinValues(boolean pIsMaxBounded, double pMaxValue,
			boolean pIsMinBounded, double pMinValue) {
		mIsMaxUnbounded = pIsMaxBounded;
		mIsMinUnbounded = pIsMinBounded;
		mMaxValue = pMaxValue;
		mMinValue = pMinValue;
	}

	public void setDecimalPlaces(Integer decimalPlaces) {
		mDecimalPlaces = decimalPlaces;
	}

	public String getType() {
		return mType;
	}

	public boolean isIsMaxUnbounded() {
		return mIsMaxUnbounded;
	}

	public boolean isIsMinUnbounded() {
		return mIsMinUnbounded;
	}

	public double getMaxValue() {
		return mMaxValue;
	}

	public double getMinValue() {
		return mMinValue;
	}

	public Integer getDecimalPlaces() {
		// A null value means unset and yields 2, while an explicit 0 is kept, which is why a null
		// check is used here.
		return mDecimalPlaces != null ? mDecimalPlaces : Integer.valueOf(2); // 0 is valid and cannot use ||
	}

	/**
	 * Examples for a decimal type with 2 places: "3.14159" becomes 3.14, returned as "3.14". "2.5"
	 * becomes 2.50, then "2.5" after stripping zeros. "10" becomes 10.00, and toPlainString gives
	 * "10" rather than "1E+1". For an integer type, "2.5" rounds HALF_UP to "3".
	 */
	public Object roundByDecimalPlaces(Object pFieldValue) {

		final int scale;
		// Integer types always round to scale 0; other types use the configured decimal places.
		if ("integer".equals(getType())) {
			scale = 0;
		} else {
			scale = getDecimalPlaces() == null ? 0 : getDecimalPlaces()
					.intValue();
		}
		BigDecimal fieldValue;
		if (pFieldValue instanceof String) {
			// An empty string is returned unchanged, so a blank field stays blank. A string that
			// is not a number makes the BigDecimal constructor throw NumberFormatException.
			if ("".equals(pFieldValue)) {
				return "";
			}
			fieldValue = new BigDecimal((String) pFieldValue);
		} else if (pFieldValue instanceof Double) {
			// new BigDecimal(double) keeps the exact binary value, for example
			// 0.1000000000000000055... for 0.1. The 15-digit rounding below turns this back into
			// 0.1.
			fieldValue = new BigDecimal(((Double) pFieldValue).doubleValue());
		} else if (pFieldValue instanceof BigDecimal) {
			fieldValue = (BigDecimal) pFieldValue;
		} else {
			fieldValue = new BigDecimal(pFieldValue.toString());
		}

		// Limit the precision to 15 significant digits
		fieldValue = fieldValue.round(new MathContext(15));

		// Round to decimal places
		fieldValue = fieldValue.setScale(scale, RoundingMode.HALF_UP);

        // Return as string, avoiding both "12.00000000" and "1.2E+1"
        return "integer".equals(getType()) ? fieldValue.toString() : fieldValue.stripTrailingZeros().toPlainString( );
	}

	@Override
	public IWhereClause generateFreeTextSearchWhereFragment(String pValue,
			boolean pIsANumber, String pDateValue) {
		// Non-numeric search text yields an empty WhereClauseBuilder instead of a condition on
		// this column.
		if (pIsANumber) {

			return generateWhereFragment(mDBFieldName, pValue,
					FilterConditionsParser.OP_CLOSURES.get("equals"));
		} else {
			return new WhereClauseBuilder();
		}
	}

	@Override
	public IUpdateFragment generateUpdateFragment(
			Map<String, Object> pBusinessObject) {
		return super.generateUpdateFragment(pBusinessObject, this);
	}

	@Override
	public IInsertFragment generateInsertFragment(
			Map<String, Object> pBusinessObject) {
		return super.generateInsertFragment(pBusinessObject, this);
	}

	@Override
	public void setCellValue(HSSFCell pCell, Object pValue) {

		// Values of any other type, such as String, leave the cell value unset.
		if (pValue instanceof Long) {
			pCell.setCellValue(((Long) pValue).doubleValue());
		} else if (pValue instanceof BigDecimal) {
			pCell.setCellValue(((BigDecimal) pValue).doubleValue());
		} else if (pValue instanceof Double) {
			pCell.setCellValue(((Double) pValue).doubleValue());
		}
	}

	@Override
	public Object convertFromBusinessObject(Object pObject) {

		// Null, empty or whitespace-only input returns null. For example, " 42 " becomes Long 42
		// for the integer type and BigDecimal 42 otherwise. "4.5" with the integer type throws
		// NumberFormatException.
		if (null == pObject || "".equals(pObject.toString().trim())) {
			return null;
		}

		String stringValue = pObject.toString().trim();
		return "integer".equals(getType()) ? new Long(stringValue)
				: new BigDecimal(stringValue);
	}

	@Override
	public Object convertToBusinessObject(Object pObject)
			throws FreedomException {
		throw new ServicesPlatformException(
				Messages.Groovy_CLFNI0218E_This_Method_Should_Never_Be_Invoked);
	}

	@Override
	protected IModelPropertyValidation getValidator() {
		return NumberValidator.getInstance();
	}

	@Override
	public String getDataType() {
		// Reports the type string given to setType, or null if setType was never called.
		return getType();
	}

}
