/*
 * Maps a date attribute to a DATE column. Result values arriving as Date or "yyyy-MM-dd" text are
 * stored in the business object as dates. Outgoing values pass through convertFromBusinessObject,
 * whose form depends on the "DatabaseType" thread-local: PostgreSQL gets a java.sql.Date and other
 * databases get the normalised text. The insert and update overloads that take a database type
 * first rewrite a Date into text in the business object when the type is Oracle. Free-text search
 * turns a four-digit number into a year match, a two-digit one into month-or-day, and a valid date
 * into equality.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IInsertFragment;
import com.ibm.form.nitro.service.data.IObjectClosure;
import com.ibm.form.nitro.service.data.IUpdateFragment;
import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.nitro.source.application.DateStyleType;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.freedom.FreedomException;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.hrl.groovybase.BasicValidators;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.WhereClauseBuilder;
import com.ibm.hrl.groovybase.types.validation.DateValidator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.icu.text.SimpleDateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

public class DateHandler extends SimpleDBTypeBase implements IBO2Spreadsheet, IObjectClosure {
  private static final String DB_TYPE = "DATE";

  /**
   * The bounds are stored by setMaxMinValues and read back only through the getters; nothing in
   * this class compares dates against them.
   */
  private boolean mIsMaxUnbounded;
  private boolean mIsMinUnbounded;
  private String mMaxValue;
  private String mMinValue;
  private String mDateStyle;

  /**
   * Registering this handler as the spreadsheet closure makes the helper's Excel export call
   * setCellValue below.
   */
  public DateHandler(String pAttributeName, boolean pIsMandatory) {
    super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
    mBOHelper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
    mBOHelper.setBO2SpreadsheetClosure(this);
    mBOHelper.setStyle(1);
  }

  public void setMaxMinValues(boolean pIsMaxBounded, String pMaxValue, boolean pIsMinBounded, String pMinValue) {
    mIsMaxUnbounded = pIsMaxBounded;
    mIsMinUnbounded = pIsMinBounded;
    mMaxValue = pMaxValue;
    mMinValue = pMinValue;
  }

  /**
   * Only the enum's string value is kept; a null style makes value() throw.
   */
  public void setDateStyle(DateStyleType pDateStyle) {
    mDateStyle = pDateStyle.value();
  }

  public String getDateStyle() {
    return mDateStyle;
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
    Object obj = pRs.get(mDBFieldName);

    Date dateObj = null;
    // Text values are parsed as yyyy-MM-dd and wrapped in java.sql.Date. If parsing fails, the
    // trace is printed and null is stored, because dateObj is never assigned.
    if (obj instanceof String) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      try {
        dateObj = sdf.parse((String) obj);

        dateObj = new java.sql.Date(dateObj.getTime());
      } catch (ParseException ex) {
        ex.printStackTrace();
      }
    } else {
      dateObj = (Date) pRs.get(mDBFieldName);
    }

    pBusinessObject.put(mAttributeName, dateObj);
  }

  @Override
  public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue) {
    // "2021" selects a year match, "07" a month-or-day match, and "7", "123" or "20.5" match
    // nothing, leaving the builder empty.
    boolean isFourCharNumber = pIsANumber && (pValue.length() == 4 && pValue.indexOf(".") < 0);
    boolean isTwoCharNumber = pIsANumber && (pValue.length() == 2 && pValue.indexOf(".") < 0);

    WhereClauseBuilder whereClauseBuilder = new WhereClauseBuilder();

    if (pIsANumber) {
      if (isFourCharNumber) {
        // YYYY (Default)
        whereClauseBuilder.setWhereClause(generateWhereFragment(mDBFieldName, pValue,
            FilterConditionsParser.OP_CLOSURES.get("year")));
      } else if (isTwoCharNumber) {
        // DD or MM format
        whereClauseBuilder.setWhereClause(generateWhereFragment(mDBFieldName, pValue,
            FilterConditionsParser.OP_CLOSURES.get("month")));
        // The day term is ORed inside parentheses with the month term. Its bound values are
        // appended after the month's so that the placeholders and values stay in the same order.
        IWhereClause orTerm = generateWhereFragment(mDBFieldName, pValue, FilterConditionsParser.OP_CLOSURES.get("day"));
        whereClauseBuilder.setWhere("(" + whereClauseBuilder.getWhere() + "OR" + orTerm.getWhere() + ")");
        whereClauseBuilder.addValues(orTerm.getValues());
      }
    } else {
      // if the date param is an actual date, then search for it.
      boolean isDate = pDateValue != null && BasicValidators.getDateValidator().validate(pDateValue);
      // Non-numeric text is searched only when the separate date value is present and passes the
      // date validator; otherwise the empty builder is returned.
      if (isDate) {
        whereClauseBuilder.setWhereClause(generateWhereFragment(mDBFieldName, pDateValue,
            FilterConditionsParser.OP_CLOSURES.get("equals")));
      }
    }
    return whereClauseBuilder;
  }

  /**
   * Converts a Date value of the field to a yyyy-MM-dd string for Oracle.
   *
   * @param pBusinessObject the business object holding the field value
   */
  private void handleOracleDateType(Map<String, Object> pBusinessObject) {
    // The map entry is replaced in place, so the caller's business object holds the text
    // afterwards; values that are not a Date are left untouched.
    Object boFieldValue = pBusinessObject.get(mAttributeName);

    if (boFieldValue instanceof Date) {
      // if the field value is a DATE then re-set its value.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      boFieldValue = sdf.format((Date) boFieldValue);
      pBusinessObject.put(mAttributeName, boFieldValue);
    }
  }

  public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject, String pDbType) {
    // The database name is compared ignoring case, and only Oracle triggers the rewrite; the
    // fragment is then built with this as the closure.
    if ("Oracle".equalsIgnoreCase(pDbType)) {
      handleOracleDateType(pBusinessObject);
    }

    return super.generateUpdateFragment(pBusinessObject, this);
  }

  /**
   * Without a database type no Oracle rewrite happens, and convertFromBusinessObject alone shapes
   * the value.
   */
  @Override
  public IUpdateFragment generateUpdateFragment(Map<String, Object> pBusinessObject) {
    return super.generateUpdateFragment(pBusinessObject, this);
  }

  public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject, String pDbType) {
    if ("Oracle".equalsIgnoreCase(pDbType)) {
      handleOracleDateType(pBusinessObject);
    }

    return super.generateInsertFragment(pBusinessObject, this);
  }

  @Override
  public IInsertFragment generateInsertFragment(Map<String, Object> pBusinessObject) {
    return super.generateInsertFragment(pBusinessObject, this);
  }

  /**
   * When thrown to Excel, the DateHandler is a string.
   *
   * @param pCell - the spreadsheet cell
   * @param pValue - Business Object BO2 field value
   */
  @Override
  public void setCellValue(HSSFCell pCell, Object pValue) {
    // The value goes through the same database-dependent conversion as inserts, and is then
    // written as a text cell rather than a numeric date.
    Object obj = convertFromBusinessObject(pValue);

    String value = getNonNullString(obj);
    pCell.setCellValue(new HSSFRichTextString(value));
  }

  @Override
  public Object convertFromBusinessObject(Object pObject) {
    // Null or blank values become null, and non-String values such as Date are returned unchanged.
    // A string like "2021-7-4" becomes a java.sql.Date under PostgreSQL; for other databases it is
    // reparsed and reformatted to "2021-07-04". Text that fails to parse is returned as given.
    if (null != pObject && !"".equals(pObject.toString().trim())) {
      if (!(pObject instanceof String)) {
        return pObject;
      }
      String stringValue = (String) pObject;
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      String dbType = ThreadLocalStorage.getThreadLocal("DatabaseType", String.class);
      try {
        if (dbType.equals("PostgreSQL")) {
          Date date = dateFormat.parse(stringValue);
          return new java.sql.Date(date.getTime());
        } else {
          pObject = dateFormat.format(dateFormat.parse((String) pObject));
        }
      } catch (ParseException e) {
        // unparseable values are returned unchanged
      }
      return pObject;
    }
    return null;
  }

  @Override
  public Object convertToBusinessObject(Object pObject) throws FreedomException {
    throw new ServicesPlatformException(
        Messages.Groovy_CLFNI0218E_This_Method_Should_Never_Be_Invoked);
  }

  /**
   * Returns the value associated with the validator for the type
   */
  @Override
  protected IModelPropertyValidation getValidator() {
    return DateValidator.getInstance();
  }

  @Override
  public String getDataType() {
    return "date";
  }

} // - DateHandler Class
