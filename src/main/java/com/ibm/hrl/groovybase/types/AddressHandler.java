/*
 * Stores an address attribute as six database columns (street, second line, city, state, zip code,
 * country) and writes it into a single spreadsheet cell on export. Static tables give each part
 * its column type and the suffix that DBNamesGenerator combines with the attribute name to make
 * column names; both are handed to ComplexDBTypeBase. The constructor creates a
 * ComplexBOTypeHelper and registers this handler as its spreadsheet closure, so the helper's
 * export writes cells through setCellValue here. The class also supplies a free-text search
 * condition and separators for the address parts.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.types.validation.ComplexValidator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

public class AddressHandler extends ComplexDBTypeBase implements IBO2Spreadsheet {
	
	/**
	 * Column type per address part, shared by all instances and filled once in the static block.
	 */
	private static final Map<String, String> DB_TYPES = new HashMap<String, String>();
	/**
	 * Suffix per part, equal to the part key; DBNamesGenerator turns these into per-attribute
	 * column names.
	 */
	private static final Map<String, String> FIELD_SUFFIXES = new HashMap<String, String>();

	static {
		DB_TYPES.put("street","VARCHAR(256)");
		DB_TYPES.put("addressLine2","VARCHAR(256)");
		DB_TYPES.put("city","VARCHAR(256)");
		DB_TYPES.put("state","VARCHAR(100)");
		DB_TYPES.put("zipCode","VARCHAR(100)");
		DB_TYPES.put("country","VARCHAR(100)");
		
		FIELD_SUFFIXES.put("street", "street");
		FIELD_SUFFIXES.put("addressLine2", "addressLine2");
		FIELD_SUFFIXES.put("city", "city");
		FIELD_SUFFIXES.put("state", "state");
		FIELD_SUFFIXES.put("zipCode", "zipCode");
		FIELD_SUFFIXES.put("country", "country");

    }
	
	AddressHandler(String pAttributeName, boolean pIsMandatory){
		super(pAttributeName, DBNamesGenerator.getDBFieldNames(pAttributeName, FIELD_SUFFIXES), DB_TYPES);
		
		mBOHelper = new ComplexBOTypeHelper(pAttributeName, pIsMandatory); 
		// Without this registration the helper would write cells through its own default
		// setCellValue rather than the multi-line layout below.
		mBOHelper.setBO2SpreadsheetClosure(this);
	}
	
	@Override
    protected IModelPropertyValidation getValidator() {
        return ComplexValidator.getInstance();
    }

	@Override
    public IWhereClause generateFreeTextSearchWhereFragment(String pValue,
        boolean pIsANumber,
        String pDateValue
    ) {
        // The number and date hints are ignored: every free-text search uses the "contains"
        // operator on the attribute.
        return generateWhereFragment(mAttributeName, pValue, FilterConditionsParser.OP_CLOSURES.get("contains"));
    }
	
	@Override
    protected String getSeparator(String pField){
		// The returned text carries its own single quotes: a single space for zipCode and a comma
		// plus space for every other part.
		return ("zipCode".equals(pField) ? "' '" : "', '");
	}
	
	// Export to excel methods
    @Override
    public void setCellValue(HSSFCell pCell, Object pValue) {
        pCell.setCellValue(new HSSFRichTextString(getObjectValueAsString(pValue)));
    }

    // convert the object value to the string
    @SuppressWarnings("unchecked")
    private String getObjectValueAsString(Object pValue) {
        // Builds a multi-line layout and skips each part that is empty after getNonNullString,
        // along with its separator, e.g. street "1 Main St", city "Springfield", zipCode "12345",
        // country "USA" gives "1 Main St\nSpringfield, 12345\nUSA".
        Map<String, Object> addressBO = (Map<String, Object>) pValue;
        StringBuffer value = new StringBuffer(50);

        String addressValue = getNonNullString(addressBO.get("street"));
        if (notEmpty(addressValue)) {
            value.append(addressValue); value.append('\n');
        }
        addressValue = getNonNullString(addressBO.get("addressLine2"));
        if (notEmpty(addressValue)) {
            value.append(addressValue); value.append('\n');
        }
        addressValue = getNonNullString(addressBO.get("city"));
        if (notEmpty(addressValue)) {
            value.append(addressValue);
        }
        addressValue = getNonNullString(addressBO.get("state"));
        if (notEmpty(addressValue)) {
            value.append(", "); value.append(addressValue);
        }
        addressValue = getNonNullString(addressBO.get("zipCode"));
        if (notEmpty(addressValue)) {
            value.append(", "); value.append(addressValue);
        }
        addressValue = getNonNullString(addressBO.get("country"));
        if (notEmpty(addressValue)) {
            value.append('\n'); value.append(addressValue);
        }

        return value.toString();
    }
}
