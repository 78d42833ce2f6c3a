/*
 * Maps an email attribute to one VARCHAR(100) column and exports it to a spreadsheet as a text
 * cell that carries a mailto hyperlink. The constructor registers this handler as both the value
 * callback and the hyperlink callback of a HyperlinkBOTypeHelper. During export, that helper calls
 * setCellValue and then setHyperLink for each cell. Free-text search uses the "contains" operator,
 * and ordering lowercases the column.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.ExcelUtils;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.types.validation.EmailValidator;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

/**
 * 
 *         Handle validation of an input string to be an email address
 */
public class EmailHandler extends SimpleDBTypeBase implements IBO2Spreadsheet,
		IBO2SpreadsheetHyperLink {

	private static final String DB_TYPE = "VARCHAR(100)";

	public EmailHandler(final String pAttributeName,
			final boolean pIsMandatory) {

		super(pAttributeName, DBNamesGenerator
				.getDBFieldName(pAttributeName), DB_TYPE);

		// Both callbacks must be set before any export. The cast is valid because the helper
		// created just above is a HyperlinkBOTypeHelper.
		mBOHelper = new HyperlinkBOTypeHelper(pAttributeName, pIsMandatory);
		mBOHelper.setBO2SpreadsheetClosure(this);
		((HyperlinkBOTypeHelper) mBOHelper)
				.setBO2SpreadsheetHyperlinkClosure(this);
	}

	@Override
	public IWhereClause generateFreeTextSearchWhereFragment(String pValue,
			boolean pIsANumber, String pDateValue) {

		return generateWhereFragment(mDBFieldName, pValue,
				FilterConditionsParser.OP_CLOSURES.get("contains"));
	}

	@Override
	public void setCellValue(HSSFCell pCell, Object pValue) {
		String value = getNonNullString(pValue);
		pCell.setCellValue(new HSSFRichTextString(value));
	}

	@Override
	public void setHyperLink(HSSFCell pCell, Object pValue,
			IHttpHelper pHttpHelper) {
		// A null or empty value gets no link, so the cell keeps only the text written by
		// setCellValue.
		if (null != pValue && !"".equals(pValue)) {

			HSSFHyperlink link = ExcelUtils.createEmailLink(pCell);
			link.setAddress("mailto:" + pValue);
			pCell.setHyperlink(link);
		}
	}

	@Override
	protected IModelPropertyValidation getValidator() {
		return EmailValidator.getInstance();
	}

	@Override
	public String generateOrderByFragment() {
        // Emails should be sorted ignoring case
		return "LOWER ("  + mDBFieldName + ")";
	}

}
