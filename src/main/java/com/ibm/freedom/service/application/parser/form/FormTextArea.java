package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Represents a form text area.
 */
public class FormTextArea extends LengthAbleFormField{

	/**
	 * The number of rows of the text area.
	 */
	private String mRows;

	/**
	 * Constructor.
	 */
	public FormTextArea() {
		// Adds the "rows" attribute to the length handling of LengthAbleFormField.
		super("textArea"); //$NON-NLS-1$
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
		// The rows attribute is read only when the base class parse succeeded.
		boolean result = super.finishParse(pXpath, pFieldNode, pFieldNameMap, pFieldUidMap, pFileName);

		if(result){
			String value;

			// retrieve rows attribute. Default is "5".
			value = Utils.getAttributeValue("rows", pFieldNode); //$NON-NLS-1$
			// Rows is kept as text and is not checked. An empty value becomes "5", while "abc" is
			// stored unchanged.
			mRows = 0 != value.length()? value : "5"; //$NON-NLS-1$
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

		pBuf.append(pPadding).append("    rows=\"").append( //$NON-NLS-1$
			mRows).append("\"\n"); //$NON-NLS-1$
	}

	/**
	 * Returns the number of rows.
	 * @return the rows.
	 */
	public String getRows(){
		return mRows;
	}
}
