/*
 * Maps a date-and-time field between UTC text in the business object, a database TIMESTAMP column
 * and a spreadsheet cell. As in the time handler, the base class runs reads and SQL fragments and
 * calls back into this class to convert values, and the spreadsheet helper reaches setCellValue
 * through the closure set in the constructor. Unlike the time handler, both conversion directions
 * throw for value types they do not handle, and isTimestamp marks every field of this handler as
 * an instant. Bounds and style are only stored for callers.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.util.DateUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.types.validation.DateTimeValidator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

/**
 * Handles a date and time field. The business object holds the instant as UTC text in the form
 * "yyyy-MM-ddTHH:mm:ssZ", for example "2010-08-09T05:34:26Z"; the column is a TIMESTAMP.
 */
public class TimestampHandler extends SimpleDBTypeBase implements IBO2Spreadsheet, IObjectClosure {
  private static final String DB_TYPE = "TIMESTAMP";

  private boolean mIsMaxUnbounded;
  private boolean mIsMinUnbounded;
  private String mMaxValue;
  private String mMinValue;
  private String mTimeStampStyle;

  public TimestampHandler(String pAttributeName, boolean pIsMandatory) {
    super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
    // The helper must be created before this handler is registered on it as the spreadsheet
    // closure.
    mBOHelper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
    mBOHelper.setBO2SpreadsheetClosure(this);
  }

  public void setMaxMinValues(boolean pIsMaxUnbounded, String pMaxValue, boolean pIsMinUnbounded, String pMinValue) {
    mIsMaxUnbounded = pIsMaxUnbounded;
    mIsMinUnbounded = pIsMinUnbounded;
    mMaxValue = pMaxValue;
    mMinValue = pMinValue;
  }

  /**
   * @param pTimeStampStyle the print style: short, medium or long
   */
  public void setTimeStampStyle(String pTimeStampStyle) {
    mTimeStampStyle = pTimeStampStyle;
  }

  public String getTimeStampStyle() {
    return mTimeStampStyle;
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

  /**
   * The column holds an instant, so filters apply the client's time zone offset to it.
   */
  @Override
  public boolean isTimestamp(String pFieldName) {
    // The field name is ignored; every name gets true.
    return true;
  }

  @Override
  public void getRs2BusinessObject(Map<String, Object> pBusinessObject, Map<String, Object> pRs) throws FreedomException {
    // Passing this as the closure makes the base class use the conversions defined below, here and
    // in both fragment builders.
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
   * The value is written to the spreadsheet as its UTC text.
   */
  @Override
  public void setCellValue(HSSFCell pCell, Object pValue) {
    // A Date, java.sql.Timestamp included, is formatted by DateUtils.formatDateTime; text is
    // written as it is, so the cell shows the UTC form either way.
    Object value = pValue instanceof Date ? DateUtils.formatDateTime((Date) pValue) : pValue;
    pCell.setCellValue(new HSSFRichTextString(getNonNullString(value)));
  }

  /**
   * UTC text or a date becomes a SQL timestamp; null or blank text becomes null.
   *
   * @throws ServicesPlatformException for a value of any other type
   */
  @Override
  public Object convertFromBusinessObject(Object pObject) {
    // Blank text gives a null column value, not an error.
    if (pObject == null || "".equals(pObject.toString().trim())) {
      return null;
    }
    if (pObject instanceof String) {
      // Text is trimmed and parsed, so ' 2010-08-09T05:34:26Z ' and the same text without spaces
      // give the same instant.
      return new Timestamp(DateUtils.parseDateTime(((String) pObject).trim()).getTime());
    }
    if (pObject instanceof Date) {
      // Copying through getTime keeps millisecond precision; a Timestamp passed in with finer
      // nanoseconds loses them.
      return new Timestamp(((Date) pObject).getTime());
    }
    // The method declares no throws clause, so this exception is unchecked and reaches the caller
    // of the conversion directly.
    throw new ServicesPlatformException(Messages.TimestampHandler_CLFNI0149E_UnsupportedTypeFromBusinessObject);
  }

  /**
   * A timestamp from the column becomes UTC text; text passes unchanged.
   *
   * @throws ServicesPlatformException for a value of any other type
   */
  @Override
  public Object convertToBusinessObject(Object pObject) throws FreedomException {
    // Null and text are returned untouched, so text read from the column is not normalized to the
    // UTC form.
    if (pObject == null || pObject instanceof String) {
      return pObject;
    }
    if (pObject instanceof Date) {
      // A Date is first copied into a Timestamp and then formatted to UTC text.
      return DateUtils.formatDateTime(new Timestamp(((Date) pObject).getTime()));
    }
    throw new ServicesPlatformException(Messages.TimestampHandler_CLFNI0148E_UnsupportedTypeFromDatabase);
  }

  @Override
  protected IModelPropertyValidation getValidator() {
    return DateTimeValidator.getInstance();
  }

  @Override
  public String getDataType() {
    return "dateTime";
  }
}
