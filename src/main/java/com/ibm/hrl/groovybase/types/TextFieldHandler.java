package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.freedom.util.text.TextUtilities;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.TextBoundedValidator;

import org.apache.commons.lang.StringUtils;

public class TextFieldHandler extends SimpleDBTypeBase {
    private static final String BASE_DB_TYPE = "VARCHAR";

    private static final String DB_TYPE = BASE_DB_TYPE + "(256)";
    /**
     * Stays 0 until setNumberOfChars is called, so maxLength reports 0 until then.
     */
    private int mNumberOfChars;
    private String mFormatPattern;
    private String[] mNormalizedFormatPatterns = null;
    /**
     * Never null, because the setter maps null to FALSE. This lets line 653 unbox it and line 677
     * call equals on it without throwing.
     */
    private Boolean mIsFormatRegex = Boolean.FALSE;

    public TextFieldHandler(String pAttributeName, boolean pIsMandatory) {
        super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
        BOTypeHelper helper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
        super.mBOHelper = helper;
    }

    public void setNumberOfChars(int pNumberOfChars) {
        mNumberOfChars = pNumberOfChars;
        // The column is four times the character limit, enough for any character at up to four
        // UTF-8 bytes. For example, 50 gives VARCHAR(200), while maxLength still reports 50.
        setDBFieldType(BASE_DB_TYPE + "(" + pNumberOfChars * 4 + ')');
    }
    
    @Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber, String pDateValue) {
    	// Free-text search is a plain "contains" on the column.
    	return generateWhereFragment(mDBFieldName, pValue, FilterConditionsParser.OP_CLOSURES.get("contains"));
    }

    /** 
     * Returns max length of a value the handler can process.
     *
     * @return max length of a value the handler can process.
     */
    @Override
    public int maxLength() {
        return mNumberOfChars;
    }
    
	/**
	 * The raw pattern is kept so setIsFormatRegex can recompute the patterns when the flag
	 * changes, which lets the two setters be called in either order. A blank pattern clears the
	 * patterns to null.
	 */
	public void setFormatPattern(String pFormatPatterns) {
		mFormatPattern = pFormatPatterns;
		if (StringUtils.isNotBlank(pFormatPatterns)){
			if (!mIsFormatRegex){
				mNormalizedFormatPatterns = TextUtilities.normlizePatterns(pFormatPatterns);
			} else {
				// there is ONLY one pattern.
				mNormalizedFormatPatterns = new String[]{pFormatPatterns};
			}
		} else {
			mNormalizedFormatPatterns = null;
		}		
	}

	/**
	 * Sets whether the format pattern is a regular expression; a null value means false.
	 *
	 * @param pFormatRegEx
	 */
	public void setIsFormatRegex(Boolean pFormatRegEx) {
		// The patterns are recomputed only when the flag actually changes, starting from the
		// stored raw pattern.
		Boolean previousFormatRegex = mIsFormatRegex;
		if (pFormatRegEx == null) {
			mIsFormatRegex = Boolean.FALSE;
		} else {
			mIsFormatRegex = pFormatRegEx;
		}
		// when the regex flag changes - re-calculate the patterns.
		if (!previousFormatRegex.equals(mIsFormatRegex)) {
			setFormatPattern(mFormatPattern);
		}

	}

	public String[] getFormatPatterns() {
		return mNormalizedFormatPatterns;
	}

	public Boolean getIsFormatRegex() {
		return mIsFormatRegex;
	}

	/**
	 * Ordering by the lower-cased column makes the sort ignore case.
	 */
	@Override
	public String generateOrderByFragment() {

   		// TODO: i18n handling
		return "LOWER ("+mDBFieldName+")";
   }

	/**
	 * Determines the validator and returns it.
	 * 
	 * @return Validator to be used in this handler.
	 */
	@Override
	protected IModelPropertyValidation getValidator() {
		return TextBoundedValidator.getInstance();
	}

}
