/*
 * Reads a table column's width attribute and label child element, then renders them as indented
 * text. Until parse runs, the width stays 0 and the label null. A missing or empty width becomes
 * DEFAULT_WIDTH, while a non-integer width logs a fatal message and makes parse return false.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Contains Data of a column of a form table
 */
public class FormTableColumn {

	private static Log sLog = LogFactory.getLog(FormTableColumn.class);
	

	private String mLabel;
	private int mWidth;

	/**
	 * Value that marks a column with no width attribute.
	 */
	public final static int DEFAULT_WIDTH  = -1;
	
	public FormTableColumn(){
		//nothing to init
	}
	
	/**
	 * Returns the column label
	 * @return column label
	 */
	public String getLabel(){
		return mLabel;
	}
	
	public int getWidth(){
		return mWidth;
	}
	
	/**
	 * Returns false only when the width is not an integer, and in that case the label is left
	 * unread.
	 */
	public boolean parse(XPath pXpath, Node pColumnNode, String pFileName) throws XPathExpressionException{
		boolean result = true;
		
		String value = Utils.getAttributeValue("width", pColumnNode); //$NON-NLS-1$
		if(value != null && value.length() > 0){
			try{
				mWidth = Integer.parseInt(value);
			}catch(NumberFormatException e){
				// No valid value - abort!
				if(sLog.isFatalEnabled()){
					String[] logParms = {pFileName, "column", "table", ""};
					sLog.fatal(Messages.CLFNI0159E_ParseFieldAttrError, logParms);
				}
				return false;
			}
		}else{
			mWidth = DEFAULT_WIDTH;
		}
		
		mLabel = Utils.getFirstChildTextValue("label", pColumnNode); //$NON-NLS-1$
		
		return result;
	}
	@Override
	public String toString(){
		return toString(0);
	}

	public String toString(int pPadding){
		StringBuffer buf = new StringBuffer(100);
		// The argument sets only the buffer's capacity; the loop fills in the spaces, so 8 gives
		// eight.
		StringBuffer padding = new StringBuffer(pPadding);
		for(int cnt=0;cnt<pPadding;cnt++){
			padding.append(' ');
		}
		buf.append(padding).append("column"); //$NON-NLS-1$
		buf.append(" ("); //$NON-NLS-1$
		// A null label is printed as "null".
		buf.append(mLabel);
		buf.append(")\n"); //$NON-NLS-1$
		buf.append(padding).append("{\n"); //$NON-NLS-1$
		buf.append(padding).append("    width=\"").append( //$NON-NLS-1$
			mWidth).append("\"\n"); //$NON-NLS-1$
		buf.append(padding).append("}\n"); //$NON-NLS-1$

		return buf.toString();
	}
}
