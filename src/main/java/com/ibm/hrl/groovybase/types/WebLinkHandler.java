/*
 * Handles a web link field stored as text of up to 2048 characters. The constructor registers this
 * handler on a hyperlink-aware helper twice, once as the plain spreadsheet closure and once as the
 * hyperlink closure, so export can both write the URL text and attach a link to the cell.
 * Free-text search on this field is narrowed to a contains match on its column.
 */
package com.ibm.hrl.groovybase.types;

import com.ibm.form.nitro.service.data.IWhereClause;
import com.ibm.form.nitro.service.web.IHttpHelper;
import com.ibm.form.nitro.util.ExcelUtils;
import com.ibm.hrl.groovybase.DBNamesGenerator;
import com.ibm.hrl.groovybase.FilterConditionsParser;
import com.ibm.hrl.groovybase.types.validation.IModelPropertyValidation;
import com.ibm.hrl.groovybase.types.validation.WeblinkValidator;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;

/**
 * Handles a web link field: a URL kept as text, exported to spreadsheets as a link.
 */
public class WebLinkHandler extends SimpleDBTypeBase implements IBO2Spreadsheet,
		IBO2SpreadsheetHyperLink {

	private static final String DB_TYPE = "VARCHAR(2048)";

	public WebLinkHandler(final String pAttributeName,
			final boolean pIsMandatory) {

		super(pAttributeName, DBNamesGenerator
				.getDBFieldName(pAttributeName), DB_TYPE);

		// Must be a HyperlinkBOTypeHelper: the cast below relies on it to register this handler as
		// the hyperlink closure.
		mBOHelper = new HyperlinkBOTypeHelper(pAttributeName, pIsMandatory);
		mBOHelper.setBO2SpreadsheetClosure(this);
		((HyperlinkBOTypeHelper) mBOHelper)
				.setBO2SpreadsheetHyperlinkClosure(this);
	}

	/**
	 * pIsANumber and pDateValue are ignored, so a link is searched only as text.
	 */
	@Override
	public IWhereClause generateFreeTextSearchWhereFragment(String pValue,
			boolean pIsANumber, String pDateValue) {

		// Free-text search matches any link that contains the text.
		return generateWhereFragment(mDBFieldName, pValue,
				FilterConditionsParser.OP_CLOSURES.get("contains"));
	}

	@Override
	public void setCellValue(HSSFCell pCell, Object pValue) {
		pCell.setCellValue(new HSSFRichTextString(getNonNullString(pValue)));
	}

	@Override
	public void setHyperLink(HSSFCell pCell, Object pValue,
			IHttpHelper pHttpHelper) {
		// Null or empty values get plain text only, with no link.
		if (null != pValue && !"".equals(pValue)) {
			// The link address is the value's text, the same text setCellValue writes into the
			// cell.
			HSSFHyperlink link = ExcelUtils.createUrlLink(pCell);
			link.setAddress(pValue.toString());
			pCell.setHyperlink(link);
		}
	}

	@Override
	protected IModelPropertyValidation getValidator() {
		return WeblinkValidator.getInstance();
	}
}
