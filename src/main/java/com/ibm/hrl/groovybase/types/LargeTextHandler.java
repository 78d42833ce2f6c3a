/*
 * Maps a long text attribute to a CLOB column of at least 1000000 characters. Free-text search
 * uses the "contains" operator, and values are checked by the bounded-text validator.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.TextBoundedValidator;

/**
 * 
 * 
 *         Handle a simple CharLong attribute
 */
public class LargeTextHandler extends CLOBHandler {

	public LargeTextHandler(final String pAttributeName,
			final boolean pIsMandatory) {

		super(pAttributeName);
		mBOHelper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);

		// This default size is also what maxLength reports until setNumberOfChars raises it.
		mNumberOfChars = 1000000;

	}

	public void setNumberOfChars(int pNumberOfChars) {

		// The size only grows: a request for 500 keeps 1000000, while 2000000 switches the column
		// to CLOB(2000000). The column type is rewritten in either case.
		if (pNumberOfChars > mNumberOfChars) {
			mNumberOfChars = pNumberOfChars;
		}
		setDBFieldType("CLOB(" + mNumberOfChars + ')');
	}

	@Override
	public IWhereClause generateFreeTextSearchWhereFragment(String pValue,
			boolean pIsANumber, String pDateValue) {

		return generateWhereFragment(mDBFieldName, pValue,
				FilterConditionsParser.OP_CLOSURES.get("contains"));
	}

	@Override
	protected IModelPropertyValidation getValidator() {
		return TextBoundedValidator.getInstance();
	}
	
	@Override
	public int maxLength() {
		return mNumberOfChars;
	}

}
