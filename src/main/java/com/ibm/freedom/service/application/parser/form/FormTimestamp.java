package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Represent a form timestamp field.
 */
public class FormTimestamp extends OverviewAbleFormField{

	/**
	 * The date style.
	 */
	private String mDateStyle;

	/**
	 * The time style.
	 */
	private String mTimeStyle;

	/**
	 * The print style.
	 */
	private String mPrintStyle;
	
	/**
	 * The overview style.
	 */
	private String mOverviewStyle;

	/**
	 * Constructor.
	 */
	public FormTimestamp() {
		// Holds four independent style attributes, each defaulting to "short" on its own.
		super("timestamp"); //$NON-NLS-1$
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
		// If the base class parse fails, all four styles stay null.
		boolean result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);

		if(result){
			String value;

			// retrieve timeStyle attribute. Default is "short".
			value = Utils.getAttributeValue("timeStyle", pFieldNode); //$NON-NLS-1$
			// None of the four values is validated, e.g. timeStyle="long" with an empty dateStyle
			// gives "long" and "short".
			mTimeStyle = 0 != value.length()? value : "short"; //$NON-NLS-1$

			// retrieve dateStyle attribute. Default is "short".
			value = Utils.getAttributeValue("dateStyle", pFieldNode); //$NON-NLS-1$
			mDateStyle = 0 != value.length()? value : "short"; //$NON-NLS-1$

			// retrieve printStyle attribute. Default is "short".
			value = Utils.getAttributeValue("printStyle", pFieldNode); //$NON-NLS-1$
			mPrintStyle = 0 != value.length()? value : "short"; //$NON-NLS-1$


			// retrieve overviewStyle attribute. Default is "short".
			value = Utils.getAttributeValue("overviewStyle", pFieldNode); //$NON-NLS-1$
			mOverviewStyle = 0 != value.length()? value : "short"; //$NON-NLS-1$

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
		// Writes the styles in the order time, date, print, overview, which is not the order they
		// are parsed.
		super.finishToString(pBuf, pPadding);

		pBuf.append(pPadding).append("    timeStyle=\"").append( //$NON-NLS-1$
			mTimeStyle).append("\"\n"); //$NON-NLS-1$
		pBuf.append(pPadding).append("    dateStyle=\"").append( //$NON-NLS-1$
			mDateStyle).append("\"\n"); //$NON-NLS-1$
		pBuf.append(pPadding).append("    printStyle=\"").append( //$NON-NLS-1$
			mPrintStyle).append("\"\n"); //$NON-NLS-1$
		pBuf.append(pPadding).append("    overviewStyle=\"").append( //$NON-NLS-1$
			mOverviewStyle).append("\"\n"); //$NON-NLS-1$
	}

	/**
	 * Gets the date style.
	 *@return the mDateStyle.
	 **/
	public String getDateStyle() {
		return mDateStyle;
	}

	/**
	 * Gets the overview style.
	 *@return the mOverviewStyle.
	 **/
	public String getOverviewStyle() {
		return mOverviewStyle;
	}

	/**
	 * Gets the print style.
	 *@return the mPrintStyle.
	 **/
	public String getPrintStyle() {
		return mPrintStyle;
	}

	/**
	 * Gets the time style.
	 *@return the mTimeStyle.
	 **/
	public String getTimeStyle() {
		return mTimeStyle;
	}
}
