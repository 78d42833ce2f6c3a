/*
 * Handles a single-select attribute stored as one option value in a VARCHAR column, 100 characters
 * wide unless widened. Free-text search maps the text to the option values whose display text
 * matches it fully, ignoring case, then builds an IN condition on the column. If nothing matches,
 * the search returns an empty clause. setSelectOptions must run before a search, because matching
 * reads the option map. The survey details and the validate-against-list flag are only stored and
 * read back here.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.WhereClauseBuilder;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.SelectOneValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelectOneHandler extends SimpleDBTypeBase implements ISelectHandler {
    private static final String BASE_DB_TYPE = "VARCHAR";
    private static final String DB_TYPE = BASE_DB_TYPE + "(100)";
    List<String> mSelectOptions;
    Map<String, String> mSelectOptionsMap;
    /**
     * Starts at 100 to agree with DB_TYPE; setNumberOfChars can raise it but never lower it.
     */
    protected int mNumberOfChars = 100;
    //used for surveys
    private String mSurveyName;
    private String mSurveyLabel;
    private String mSurveyCustomAttr;
    /**
     * Set to false in the constructor; this class only stores the flag and returns it.
     */
    private boolean mValidateAgainstList;

    public SelectOneHandler(String pAttributeName, boolean pIsMandatory) {
        // The column name is derived from the attribute name by DBNamesGenerator.
        super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
        BOTypeHelper helper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
        super.mBOHelper = helper;
        mValidateAgainstList = false;
    }

    public boolean isValidateAgainstList() {
        return mValidateAgainstList;
    }

    public void setValidateAgainstList(boolean pValidateAgainstList) {
        mValidateAgainstList = pValidateAgainstList;
    }

    /* (non-Javadoc)
     * @see com.ibm.hrl.groovybase.types.ISelectHandler#setSelectOptions(java.util.Map)
     */
    public void setSelectOptions(Map<String, String> pSelectOptionsMap) {
        // Keys are display text and values are the stored option values. The list copies the
        // values, and the map is kept as given.
        mSelectOptions = new ArrayList<String>(pSelectOptionsMap.values());
        mSelectOptionsMap = pSelectOptionsMap;
    }

    /* (non-Javadoc)
     * @see com.ibm.hrl.groovybase.types.ISelectHandler#getSelectOptions()
     */
    public List<String> getSelectOptions() {
        return mSelectOptions;
    }

    /* (non-Javadoc)
     * @see com.ibm.hrl.groovybase.types.ISelectHandler#getSelectOptionsMap()
     */
    public Map<String, String> getSelectOptionsMap() {
        return mSelectOptionsMap;
    }

    @Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue) {
        List<String> matchingValues = matchOptionValues(pValue);
        // For example, searching "red" when the options map "Red" to "R" yields the value list
        // ["R"].
        if (matchingValues.size() > 0) {
            // The cast makes overload resolution treat the list as a plain Object, which is passed
            // whole to the "in" filter closure.
            return generateWhereFragment(mDBFieldName, (Object) matchingValues, FilterConditionsParser.OP_CLOSURES.get("in"));
        }
        // An empty builder is returned instead of an IN over an empty list.
        return new WhereClauseBuilder();
    }

    @Override
    public void setNumberOfChars(int pNumberOfChars) {
        // For example, after setNumberOfChars(50) the width stays 100 and the type VARCHAR(100),
        // while setNumberOfChars(200) gives VARCHAR(200).
        if (pNumberOfChars > mNumberOfChars) {
            mNumberOfChars = pNumberOfChars;
        }
        // The type is rebuilt from mNumberOfChars, not from the argument, so a smaller request
        // still rewrites the current width.
        setDBFieldType(BASE_DB_TYPE+"("+mNumberOfChars+')');
    }

    @Override
    public int getNumberOfChars() {
        return mNumberOfChars;
    }

    /*
     * Returns the values of the options whose display text matches the given text (case-insensitive)
     */
    private List<String> matchOptionValues(String pString) {
        List<String> matchingValues = new ArrayList<String>();
        // Quoting keeps regex characters literal, and the flags make the comparison
        // case-insensitive for Unicode letters too.
        Pattern pattern = Pattern.compile(Pattern.quote(pString), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        for (Map.Entry<String, String> entry : mSelectOptionsMap.entrySet()) {
            String displayValue = entry.getKey();
            Matcher matcher = pattern.matcher(displayValue);
            // matches() requires the whole display text to match, so "red" does not select "Dark
            // red".
            if (matcher.matches()) {
                matchingValues.add(entry.getValue());
            }
        }
        return matchingValues;
    }

    /**
     * Determines the validator and returns it.
     *
     * @return Validator to be used in this handler.
     */
    @Override
    protected IModelPropertyValidation getValidator() {
        return SelectOneValidator.getInstance();
    }

    /**
     * For survey questions, returns the single-select survey UI type.
     *
     * @return UI type of this handler.
     */
    @Override
    public String getUiType() {
        String uiType = super.getUiType();
        // Survey questions map to the single-select survey type; other types are returned
        // unchanged.
        if ("question".equals(uiType))
            return "surveyQuestionSingle";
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
