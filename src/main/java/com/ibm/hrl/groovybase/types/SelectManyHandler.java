/*
 * Handles a multi-select attribute whose chosen option values are kept in one CLOB column, joined
 * by SEPARATOR. The option map links display text to stored value. Free-text search turns the text
 * into the values whose display text matches it fully, then builds an OR of "contains" tests
 * against the column wrapped in START_SEPARATOR and END_SEPARATOR. Spreadsheet export goes through
 * setCellValue, which the constructor registers on the helper and which shows the values
 * comma-separated. setSelectOptions must run before any search, since matching reads the option
 * map.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.WhereClauseBuilder;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.SelectManyValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

public class SelectManyHandler extends CLOBHandler implements IBO2Spreadsheet, ISelectHandler {
    /**
     * Joins the stored values in the column. It begins with END_SEPARATOR and ends with
     * START_SEPARATOR, so in a wrapped column every value reads as START_SEPARATOR + value +
     * END_SEPARATOR.
     */
    public final static String SEPARATOR = "__#__";
    public final static String START_SEPARATOR = "#__";
    public final static String END_SEPARATOR = "__#";
    List<String> mSelectOptions;
    /**
     * Keyed by display text and valued by stored option value; mSelectOptions holds the same
     * values as a list.
     */
    Map<String, String> mSelectOptionsMap;
    /**
     * Set together with mSelectNumMin by setSelectRange and only read back through the getters
     * here.
     */
    int mSelectNumMax;
    int mSelectNumMin;

    //used for survey
    private String mSurveyName;
    private String mSurveyLabel;
    private String mSurveyCustomAttr;

    public SelectManyHandler(String pAttributeName, boolean pIsMandatory) {
        super(pAttributeName);
        BOTypeHelper helper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
        super.mBOHelper = helper;
        // Registers this handler so spreadsheet export formats cell values through setCellValue.
        helper.setBO2SpreadsheetClosure(this);
    }

    @Override
    public void setNumberOfChars(int pNumberOfChars) {
        mNumberOfChars = pNumberOfChars;
        // For example, 500 gives the column type CLOB(500).
        setDBFieldType("CLOB(" + pNumberOfChars + ')');

    }

    @Override
    public int getNumberOfChars() {
        return mNumberOfChars;
    }

    @Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue) {
        WhereClauseBuilder whereClauseBuilder = new WhereClauseBuilder();
        List<String> matchingValues = matchOptionValues(pValue);
        // Wraps the column in the edge markers so the first and last values also have delimiters
        // on both sides: "a__#__b" becomes "#__a__#__b__#".
        String fixedField = "'" + START_SEPARATOR + "' || " + mDBFieldName + " || '" + END_SEPARATOR + "'";
        int index = 0;
        //Search each occurrence on the field
        for (String value : matchingValues) {
            // Searching for "#__b__#" finds b at any position in the wrapped column, but not
            // inside a longer value such as "ab".
            String fixedValue = START_SEPARATOR + value + END_SEPARATOR;
            IWhereClause orTerm = generateWhereFragment(fixedField, fixedValue, FilterConditionsParser.OP_CLOSURES.get("contains"), fixedField, null);
            //handling terms separately
            if (index > 0) {
                whereClauseBuilder.setWhere(whereClauseBuilder.getWhere() + "OR");
            }
            whereClauseBuilder.setWhere(whereClauseBuilder.getWhere() + orTerm.getWhere());
            whereClauseBuilder.addValues(orTerm.getValues());
            index++;
        }
        String where = whereClauseBuilder.getWhere();
        // With no matching option the clause stays empty and is returned without parentheses.
        if (where.length() > 0) {
            whereClauseBuilder.setWhere("(" + where + ")");
        }
        return whereClauseBuilder;
    }


    public void setSelectOptions(Map<String, String> pSelectOptionsMap) {
        // The list copies the map's values in the map's iteration order; the map itself is kept by
        // reference.
        mSelectOptions = new ArrayList<String>(pSelectOptionsMap.values());
        mSelectOptionsMap = pSelectOptionsMap;
    }

    public List<String> getSelectOptions() {
        return mSelectOptions;
    }

    public Map<String, String> getSelectOptionsMap() {
        return mSelectOptionsMap;
    }

    /**
     * The maximum comes first and the minimum second.
     */
    public void setSelectRange(int pMax, int pMin) {
        mSelectNumMax = pMax;
        mSelectNumMin = pMin;
    }

    public int getSelectNumMax() {
        return mSelectNumMax;
    }

    public int getSelectNumMin() {
        return mSelectNumMin;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.hrl.groovybase.types.IBO2Spreadsheet#setCellValue(org.apache.poi.hssf.usermodel.HSSFCell, java.lang.Object)
     */
    @Override
    public void setCellValue(HSSFCell pCell, Object pValue) {
        String value = getNonNullString(pValue);
        // For example, "a__#__b" is shown as "a,b".
        value = value.replaceAll(SEPARATOR, ",");  // replace internal delimiter
        pCell.setCellValue(new HSSFRichTextString(value));
    }

    /**
     * Determines the validator and returns it.
     *
     * @return Validator to be used in this handler.
     */
    @Override
    protected IModelPropertyValidation getValidator() {
        return SelectManyValidator.getInstance();
    }

    /*
     * Returns the values of the options whose display text matches the given text (case-insensitive)
     */
    private List<String> matchOptionValues(String pString) {
        List<String> matchingValues = new ArrayList<String>();
        // Quoting makes the search text literal, so any regex characters in it match only
        // themselves.
        Pattern pattern = Pattern.compile(Pattern.quote(pString), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        for (Map.Entry<String, String> entry : mSelectOptionsMap.entrySet()) {
            String displayValue = entry.getKey();
            Matcher matcher = pattern.matcher(displayValue);
            // matches() needs the whole display text to equal the search text, ignoring case:
            // "red" matches "Red" but not "Dark red".
            if (matcher.matches()) {
                matchingValues.add(entry.getValue());
            }
        }
        return matchingValues;
    }

    /**
     * For survey questions, returns the multi-select survey UI type.
     *
     * @return UI type of this handler.
     */
    @Override
    public String getUiType() {
        String uiType = super.getUiType();
        // Survey questions get the multi-select survey type; any other type is returned unchanged.
        if ("question".equals(uiType))
            return "surveyQuestionMulti";
        else
            return uiType;
    }

    public void setSurvey(String pSurveyName, String pSurveyLabel, String pSurveyCustomAttr) {
        mSurveyName = pSurveyName;
        mSurveyLabel = pSurveyLabel;
        mSurveyCustomAttr = pSurveyCustomAttr;
    }

    public String getSurveyName() {
        return mSurveyName;
    }

    public String getSurveyLabel() {
        return mSurveyLabel;
    }

    public String getSurveyCustomAttr() {
        return mSurveyCustomAttr;
    }
}
