package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Represent a form time field.
 */
public class FormTime extends OverviewAbleFormField{

	/**
	 * The time style.
	 */
	private String mTimeStyle;

	/**
	 * Constructor.
	 */
	public FormTime() {
		// Adds one "timeStyle" attribute to the overview handling of the base class.
		super("time"); //$NON-NLS-1$
	}

	/**
	 * Finishes parsing this field.
	 * @param pXpath The XPath object.
	 * @param pFieldNode The field node.
	 * @param pFieldNameMap HashMap with cached field names
	 * @param pFieldUidMap HashMap with cached field UIDs
	 * @param pFileName the name of the file being parsed
	 * @return true if successful.
	 * @throws XPathExpressionException on error.
	 */
	@Override
	protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap< String, FormField > pFieldNameMap, HashMap< String, FormField > pFieldUidMap, String pFileName)
		throws XPathExpressionException {
		// If the base class parse fails, mTimeStyle stays null.
		boolean result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);

		if(result){
			String value;

			// retrieve timeStyle attribute. Default is "short".
			value = Utils.getAttributeValue("timeStyle", pFieldNode); //$NON-NLS-1$
			// The style is not checked against a list. Any non-empty text is kept as-is, and an
			// empty value becomes "short".
			mTimeStyle = 0 != value.length()? value : "short"; //$NON-NLS-1$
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

		pBuf.append(pPadding).append("    timeStyle=\"").append( //$NON-NLS-1$
			mTimeStyle).append("\"\n"); //$NON-NLS-1$
	}

	/**
	 * Gets the time style.
	 *@return the mTimeStyle.
	 **/
	public String getTimeStyle() {
		return mTimeStyle;
	}
}
