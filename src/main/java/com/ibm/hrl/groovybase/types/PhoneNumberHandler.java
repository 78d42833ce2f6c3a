package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.PhoneNumberValidator;

/**
 * The business data generator for the phone numbers.
 * <p>
 * The Phone number is stored in a VARCHAR(100) column of the DB.
 *
 */
public class PhoneNumberHandler extends SimpleDBTypeBase {

    /**
     * A phone number longer than 100 characters cannot be stored, since this is the column type
     * given to the base class.
     */
    private static final String DB_TYPE = "VARCHAR(100)";

    /**
     * Constructs an instance of the class.
     *
     * @param pAttributeName the name of the attribute whose content is handled by this handler
     * @param pIsMandatory   {@code true} if mandatory
     */
    public PhoneNumberHandler(String pAttributeName, boolean pIsMandatory) {
        super(pAttributeName, DBNamesGenerator.getDBFieldName(pAttributeName), DB_TYPE);
        // The helper gets the raw attribute name, while the column name passed to super comes from
        // DBNamesGenerator.
        mBOHelper = new SimpleBOTypeHelper(pAttributeName, pIsMandatory);
    }

    /**
     * Generates the WHERE fragment for doing a free text search.
     * <p>
     * Overrides the base class method for phone numbers, such that we allow any contains via as free text.
     * <p>
     * Note: The phone numbers are stored as strings and interpreted as such even if they look like numbers.
     *
     * @param pValue     the actual value that we are searching for
     * @param pIsANumber reflects whether we search for a number or not, but
     *                   will not have any impact since phone numbers are strings
     * @param pDateValue not used here
     *
     * @return {@link com.ibm.form.nitro.service.data.IWhereClause} the where fragment for the
     *         search request
     */
    @Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue, boolean pIsANumber,
                                                            String pDateValue) {
        // The "contains" operator is always used on the text column, whatever pIsANumber says, so
        // "555" matches any stored number holding that digit run.
        return generateWhereFragment(mDBFieldName, pValue,
                FilterConditionsParser.OP_CLOSURES.get("contains"));
    }

    @Override
    protected IModelPropertyValidation getValidator() {
        return PhoneNumberValidator.getInstance();
    }
}
