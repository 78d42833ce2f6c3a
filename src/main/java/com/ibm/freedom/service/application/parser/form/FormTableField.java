package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Represents a field inside a table.
 */
public class FormTableField extends FormWorkflowElement{

	/**
	 * The logger
	 */
	private static Log sLog = LogFactory.getLog(FormTableField.class);

	/**
	 * The column, optional.
	 */
	private FormTableColumn mColumn = null;

	/**
	 * Pointer to the field object
	 */
	private FormField mField;
	

	/**
	 * The UID of the corresponding field.
	 */
	private String mFieldUid;

	/**
	 * Parses the contents of the table inner field.
	 * @param pXpath The XPath object.
	 * @param pFieldNode The inner field node.
	 * @param pFileName the name of the file being parsed
	 * @return true if successful, otherwise false.
	 * @throws XPathExpressionException on error.
	 */
	public boolean parse(XPath pXpath, Node pFieldNode, String pFileName) throws XPathExpressionException{
		// Parses one inner field of a table: a required uid, an optional column and the workflow
		// states.
		boolean result = true; //no parse error

		// retrieve uid attribute.
		mFieldUid = Utils.getAttributeValue("uid", pFieldNode); //$NON-NLS-1$
		// An empty uid is a fatal error. In that case no column or states are read.
		if(0 == mFieldUid.length()){
			//empty uid attribute
			result = false;
			if(sLog.isFatalEnabled()){
				String[] logParms = {pFileName, "table", "innerField"};
				sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
			}
		}else{

			//column (optional)
			Node columnNode = Utils.getChildNode("column", pFieldNode); //$NON-NLS-1$
			if(columnNode != null){
				mColumn = new FormTableColumn();
		         // The boolean result of the column parse is not checked. A column with an invalid
		         // width still stays attached.
		         mColumn.parse(pXpath, columnNode, pFileName);
			}
			//parses workflow states
			result = Utils.parseStates(mStates, pXpath, pFieldNode, pFileName);
			if(!result){
				if(sLog.isFatalEnabled()){
					String[] logParms = {pFileName, "table", "innerField", "state"};
					sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
				}
				return false;
			}
		}
		return result;
	}

	
	public FormField getField(){
		return mField;
	}

	/**
	 * The FormField is not parsed here. It is attached later, matched by mFieldUid.
	 */
	public void setField(FormField pField){
		mField = pField;
	}

	public String getFieldUid(){
		return mFieldUid;
	}
	
	
	public String getName(){
		// Needs setField to have been called first; until then mField is null.
		return mField.getName();
	}
	
	public FormTableColumn getColumn(){
		return mColumn;
	}
}
