package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Represents a table element inside a form.
 */
public class FormTable extends ExtendedFormField implements IFormAggregationFieldHandler{

	/**
	 * Static logger.
	 */
	private static Log sLog = LogFactory.getLog(FormTable.class);

	/**
	 * Layout values accepted for the "tableStyle" attribute. Any other value falls back to
	 * buttonsBelow.
	 */
	public static final String TABLE_STYLE_BUTTONS_BELOW = "buttonsBelow";
	public static final String TABLE_STYLE_BUTTONS_ON_RIGHT = "buttonsOnRight";
	/**
	 * Values accepted for the "buttonsStyle" attribute. Any other value falls back to iconOnly.
	 */
	public static final String BUTTON_STYLE_ICONS_ONLY = "iconOnly";
	public static final String BUTTON_STYLE_LABELS_ONLY = "labelOnly";
	public static final String BUTTON_STYLE_LABELS_AND_ICONS = "iconLabel";
	public static final String TABLE_WIDTH_COLUMN_BASED = "columnBased";

	/**
	 * The form the aggregation is for.
	 */
	private Form mForm;

	/**
	 * The name of the form the aggregation is for.
	 */
	private String mFormName;

	private boolean mWrapHeaders;
	
	/**
	 * The number of rows.
	 */
	private int mRows;
	
	private String mTableStyle;
	private String mButtonStyle;

	private ArrayList<FormTableField> mInnerFields = new ArrayList<FormTableField>();
	
	private String mAddButtonLabel;
	
	private String mRemoveButtonLabel;
	
	private String mEditButtonLabel;
	
	/**
	 * Used when the "rows" attribute is empty or missing.
	 */
	private static final int DEFAULT_ROWS = 5;
	
	

	/**
	 * Constructor.
	 */
	public FormTable(){
		super("table"); //$NON-NLS-1$
	}

	/**
	 * Finishes parsing this field.
	 * @param pXpath The XPath object.
	 * @param pFieldNode The field node.
	 * @param pFileName the name of the file being parsed
	 * @param pFieldNameMap HashMap with cached field names
	 * @param pFieldUidMap HashMap with cached field UIDs
	 * @return true if successful.
	 * @throws XPathExpressionException on error.
	 */
	@Override
	protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap< String, FormField > pFieldNameMap, HashMap< String, FormField > pFieldUidMap, String pFileName)
		throws XPathExpressionException {
		// Table-specific attributes are read only after the base class has parsed successfully.
		boolean result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);

		if(result){
			String value;
			
			
			// retrieve form attribute
			mFormName = Utils.getAttributeValue("form", pFieldNode); //$NON-NLS-1$
			// The "form" attribute names the form whose fields fill the table rows. An empty name
			// fails the parse and skips every later attribute.
			if(0 == mFormName.length()){
				//empty form attribute
				result = false;
				if(sLog.isFatalEnabled()){
					String[] logParms = {pFileName, Messages.CLFNI0136I_Form.toString(), "aggregation"};
					sLog.fatal(Messages.CLFNI0161E_ParseFieldElemError, logParms);
				}
			}else{
			
				// retrieve rows attribute
				value  = Utils.getAttributeValue("rows", pFieldNode); //$NON-NLS-1$
				if(value  != null && value .length() > 0){
					try{
						// Any integer text is kept as given, e.g. "12" gives 12. Text such as
						// "12.5" or "abc" aborts the whole table parse.
						mRows = Integer.parseInt(value );
					}catch(NumberFormatException e){
						// No valid value - abort!
						if(sLog.isFatalEnabled()){
							String[] logParms = {pFileName, "rows", "table", ""};
							sLog.fatal(Messages.CLFNI0159E_ParseFieldAttrError, logParms);
						}
						return false;
					}
				}else{
					mRows = DEFAULT_ROWS;
				}
				
				// Boolean.parseBoolean ignores case and treats null as false, so only "true" in
				// any case turns wrapping on.
				mWrapHeaders  = Boolean.parseBoolean(Utils.getAttributeValue("wrapHeaders", pFieldNode)); //$NON-NLS-1$

				// retrieve table style attribute
				value  = Utils.getAttributeValue("tableStyle", pFieldNode); //$NON-NLS-1$
				if(null == value || 0 == value.length()){
					mTableStyle = TABLE_STYLE_BUTTONS_BELOW;
				}else{
					mTableStyle = value;
				}
				// The comparison is case-sensitive, e.g. "ButtonsOnRight" is reset to
				// buttonsBelow.
				if( !mTableStyle.equals(TABLE_STYLE_BUTTONS_BELOW) &&
					!mTableStyle.equals(TABLE_STYLE_BUTTONS_ON_RIGHT)){
					//we have an invalid setting, reset it
					mTableStyle = TABLE_STYLE_BUTTONS_BELOW;
				}

				// retrieve button style attribute
				value  = Utils.getAttributeValue("buttonsStyle", pFieldNode); //$NON-NLS-1$
				if(null == value || 0 == value.length()){
					mButtonStyle = BUTTON_STYLE_ICONS_ONLY;
				}else{
					mButtonStyle = value;
				}
				// The comparison is case-sensitive. Both iconLabel and the two single styles are
				// kept; anything else becomes iconOnly.
				if( !mButtonStyle.equals(BUTTON_STYLE_ICONS_ONLY) &&
					!mButtonStyle.equals(BUTTON_STYLE_LABELS_AND_ICONS) &&
					!mButtonStyle.equals(BUTTON_STYLE_LABELS_ONLY)){
					//we have an invalid setting, reset it
					mButtonStyle = BUTTON_STYLE_ICONS_ONLY;
				}
				
				mAddButtonLabel = Utils.getFirstChildTextValue("addButtonLabel", pFieldNode); //$NON-NLS-1$
				mRemoveButtonLabel = Utils.getFirstChildTextValue("removeButtonLabel", pFieldNode); //$NON-NLS-1$
				mEditButtonLabel = Utils.getFirstChildTextValue("editButtonLabel", pFieldNode); //$NON-NLS-1$
				
				//parses the actual aggregation fields
				result = Utils.parseInnerFields(mInnerFields, pXpath, pFieldNode, pFileName);
			}
			
		}
		return result;
	}

	/**
	 * Dumps the contents of this form into the given string buffer.
	 * @param pBuf the string buffer.
	 * @param pPadding a padding to be indented.
	 */
	@Override
	protected void finishToString(StringBuffer pBuf, StringBuffer pPadding) {
		super.finishToString(pBuf, pPadding);

		pBuf.append(pPadding).append("form=\"").append( //$NON-NLS-1$
			mFormName).append("\"\n"); //$NON-NLS-1$
		pBuf.append(pPadding).append("rows="); //$NON-NLS-1$
		pBuf.append(mRows);
		pBuf.append("\n"); //$NON-NLS-1$
	}

	/**
	 * Get the Form of this field.
	 * @return the form, or null.
	 */
	@Override
	public Form getForm(){
		// Stays null until setForm associates the form named by mFormName.
		return mForm;
	}

	/**
	 * Returns the aggregation forms name.
	 * @return The aggregation forms name.
	 */
	@Override
	public String getFormName(){
		return mFormName;
	}

	/**
	 * Returns the number of rows.
	 * @return the rows.
	 */
	public int getRows(){
		return mRows;
	}
	/**
	 * Associates this field with a form.
	 * @param pForm the form to associate the field.
	 */
	@Override
	public void setForm(Form pForm) {
		mForm = pForm;
	}
	
	public String getAddButtonLabel(){
		return mAddButtonLabel;
	}
	
	public String getRemoveButtonLabel(){
		return mRemoveButtonLabel;
	}
	
	public String getEditButtonLabel(){
		return mEditButtonLabel;
	}

	/**
	 * Builds a new list with only the inner fields that declared a column element, keeping their
	 * order.
	 */
	public ArrayList<FormTableField> getFieldsWithColumn(){
		ArrayList<FormTableField> fieldWithColumn = new ArrayList<FormTableField>();
		for( FormTableField field:mInnerFields){
			if(field.getColumn() != null){
				fieldWithColumn.add(field);
			}
		}
		return fieldWithColumn;
	}
	public ArrayList<FormTableField> getInnerFields(){
		// This returns the live list, not a copy.
		return mInnerFields;
	}
	
	public boolean isButtonsBelow(){
		return TABLE_STYLE_BUTTONS_BELOW.equals(mTableStyle);
	}
	
	public boolean isButtonsOnRight(){
		return TABLE_STYLE_BUTTONS_ON_RIGHT.equals(mTableStyle);
	}

	public boolean isButtonIcons(){
		// iconLabel makes both isButtonIcons and isButtonLabels true.
		return BUTTON_STYLE_ICONS_ONLY.equals(mButtonStyle) || BUTTON_STYLE_LABELS_AND_ICONS.equals(mButtonStyle);
	}
	
	public boolean isButtonLabels(){
		return BUTTON_STYLE_LABELS_ONLY.equals(mButtonStyle) || BUTTON_STYLE_LABELS_AND_ICONS.equals(mButtonStyle);
	}
	public boolean isWrapHeaders(){
		return mWrapHeaders;
	}
}
