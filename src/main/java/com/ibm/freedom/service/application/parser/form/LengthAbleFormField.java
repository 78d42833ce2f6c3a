package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Represents a form field which support the length attribute.
 */
public class LengthAbleFormField extends OverviewAbleFormField{

	/**
	 * The field length.
	 */
	private String mLength;

	/**
	 * Constructor.
	 * @param pType the type of the object.
	 */
	 LengthAbleFormField(String pType) {
		// The constructor is package-private, so only classes in this package can create these
		// fields.
		super(pType);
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
		// The length attribute is read only after the overview attribute parsed successfully.
		boolean result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);

		if(result){
			String value;

			// retrieve length attribute. Default is "medium".
			value = Utils.getAttributeValue("length", pFieldNode); //$NON-NLS-1$
			// Length is not checked against a list. An empty value becomes "medium", and any other
			// text is kept.
			mLength = 0 != value.length()? value : "medium"; //$NON-NLS-1$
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

		// This is written after the lines from the base class, so length always comes last.
		pBuf.append(pPadding).append("    length=\"").append( //$NON-NLS-1$
			mLength).append("\"\n"); //$NON-NLS-1$
	}

	/**
	 * Gets the length.
	 *@return the mLength.
	 **/
	public String getLength() {
		return mLength;
	}
}
