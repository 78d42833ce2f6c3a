/*
 * Maps a time field between the business object map, a database TIME column and a spreadsheet
 * cell. The base class reads result sets and builds insert and update SQL, calling back into this
 * handler as the closure that converts values each way. The spreadsheet helper reaches
 * setCellValue through the closure registered in the constructor. Bounds and time style are only
 * stored for callers to read; nothing here checks values against them.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.freedom.FreedomException;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.TimeValidator;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

/**
 * Handles a time field. The business object holds the time as 24-hour "HH:mm" text, for example
 * "14:05"; the column is a TIME.
 */
public class TimeHandler extends SimpleDBTypeBase implements IBO2Spreadsheet, IObjectClosure {
  private static final String DB_TYPE = "TIME";

  private boolean mIsMaxUnbounded;
  private boolean mIsMinUnbounded;
  private String mMaxValue;
  private String mMinValue;
  private String mTimeStyle;

  public TimeHandler(String pAttributeName, boolean pIsMandatory) {
    super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
    // mBOHelper must exist before the closure is registered on it; registering this handler routes
    // spreadsheet export to setCellValue.
    mBOHelper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
    mBOHelper.setBO2SpreadsheetClosure(this);
  }

  public void setMaxMinValues(boolean pIsMaxUnbounded, String pMaxValue, boolean pIsMinUnbounded, String pMinValue) {
    mIsMaxUnbounded = pIsMaxUnbounded;
    mIsMinUnbounded = pIsMinUnbounded;
    mMaxValue = pMaxValue;
    mMinValue = pMinValue;
  }

  public void setTimeStyle(String pTimeStyle) {
    mTimeStyle = pTimeStyle;
  }

  public String getTimeStyle() {
    return mTimeStyle;
  }

  public boolean isIsMaxUnbounded() {
    return mIsMaxUnbounded;
  }

  public boolean isIsMinUnbounded() {
    return mIsMinUnbounded;
  }

  public String getMaxValue() {
    return mMaxValue;
  }

  public String getMinValue() {
    return mMinValue;
  }

  @Override
  public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs) throws FreedomException {
    // Passing this as the closure makes the base class use the conversions defined below, here and
    // in the two fragment builders.
    super.getRs2BusinessObject(pBusinessObject, pRs, this);
  }

  @Override
  public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject) {
    return super.generateUpdateFragment(pBusinessObject, this);
  }

  @Override
  public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject) {
    return super.generateInsertFragment(pBusinessObject, this);
  }

  /**
   * The time is written to the spreadsheet as "HH:mm" text.
   */
  @Override
  public void setCellValue(HSSFCell pCell, Object pValue) {
    pCell.setCellValue(new HSSFRichTextString(getNonNullString(pValue)));
  }

  /**
   * "HH:mm" text becomes a SQL time; null or blank text becomes null, and other values pass
   * unchanged.
   */
  @Override
  public Object convertFromBusinessObject(Object pObject) {
    // Blank text such as '  ' counts as no value, so the column is set to null rather than the
    // value being refused.
    if (pObject == null || "".equals(pObject.toString().trim())) {
      return null;
    }
    if (pObject instanceof String) {
      String value = ((String) pObject).trim();
      // Time.valueOf needs HH:mm:ss, so five-character text gets seconds added, turning '14:05'
      // into '14:05:00'. Longer text is passed as it is, and any other shape throws
      // IllegalArgumentException.
      return Time.valueOf(value.length() == 5 ? value + ":00" : value);
    }
    // Non-text values, such as a Time that is already built, go to the database unchanged.
    return pObject;
  }

  /**
   * A time or date from the column becomes "HH:mm" text; text is cut to its hours and minutes.
   */
  @Override
  public Object convertToBusinessObject(Object pObject) throws FreedomException {
    // java.sql.Time is a Date, so a value from the TIME column is formatted here with the
    // validator's time format.
    if (pObject instanceof Date) {
      return new SimpleDateFormat(TimeValidator.TIME_FORMAT).format((Date) pObject);
    }
    // Text longer than five characters keeps its first five, turning '14:05:00' into '14:05'; null
    // and shorter text fall through unchanged.
    if (pObject instanceof String && ((String) pObject).length() > 5) {
      return ((String) pObject).substring(0, 5);
    }
    return pObject;
  }

  @Override
  protected IModelPropertyValidation getValidator() {
    return TimeValidator.getInstance();
  }

  @Override
  public String getDataType() {
    return "time";
  }
}
