package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Represents a form field which support the seenInOverview attribute.
 */
public abstract class OverviewAbleFormField extends ExtendedFormField{

	/**
	 * Default value for seenInOverview attribute.
	 */
	protected boolean mDefaultOverviewValue;

	/**
	 * Constructor.
	 * @param pType the type of the object.
	 */
	OverviewAbleFormField(String pType) {
		// The default is true. Subclasses may change mDefaultOverviewValue in their constructor,
		// because it is read only in finishParse.
		super(pType);
		mDefaultOverviewValue = true;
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
		boolean result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);

		if(result){
			String value;

			// retrieve seenInOverview attribute. Default is mDefaultOverviewValue.
			value = Utils.getAttributeValue("seenInOverview", pFieldNode); //$NON-NLS-1$
			// An explicit value is compared case-sensitively, so "TRUE" or "yes" gives false. Only
			// an empty value uses the default.
			mSeenInOverview = 0 != value.length()? value.equals("true") : mDefaultOverviewValue; //$NON-NLS-1$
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

		pBuf.append(pPadding).append("    seenInOverview=\"").append( //$NON-NLS-1$
			mSeenInOverview).append("\"\n"); //$NON-NLS-1$
	}
}
