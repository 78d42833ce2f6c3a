package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a form tab folder.
 */
public class FormTabFolder extends ExtendedFormField {

	/**
	 * The logger
	 */
	private static Log sLog = LogFactory.getLog(FormTabFolder.class);

	/**
	 * The tabs of the tab folder
	 */
	private final ArrayList<FormTab> mTabs = new ArrayList<FormTab>();

	/**
	 * Constructor.
	 */
	public FormTabFolder() {
		// Only the type string is fixed here; the tabs themselves are filled in by finishParse.
		super("tabFolder"); //$NON-NLS-1$
	}

	/**
	 * Finishes parsing this tab folder.
	 * This parses the tabs inside the tab folder.
	 * @param pXpath The XPath object.
	 * @param pTabFolderNode The tab folder node.
	 * @param pFieldNameMap HashMap with cached field names
	 * @param pFieldUidMap HashMap with cached field UIDs
	 * @param pFileName the name of the file being parsed
	 * @return true if successful.
	 * @throws XPathExpressionException on error.
	 */
	@Override
	protected boolean finishParse(XPath pXpath, Node pTabFolderNode, HashMap< String, FormField > pFieldNameMap, HashMap< String, FormField > pFieldUidMap, String pFileName)
		throws XPathExpressionException {
		// The base class parses the common attributes first. If that fails, the tabs are never
		// read and false is returned.
		boolean result = super.finishParse(pXpath, pTabFolderNode, pFieldNameMap, pFieldUidMap, pFileName);

		if(result){
			//parse tabFolder content:
			NodeList tabNodes = Utils.getDescendentNodes("tabs/*", pTabFolderNode); //$NON-NLS-1$
			// A tab folder must contain at least one element under "tabs". None is a fatal parse
			// error for the whole folder.
			if(null == tabNodes || 0 == tabNodes.getLength()){
				//Parsing a tabFolder field element failed, found no tab
				if(sLog.isFatalEnabled()){
					String[] logParms = {pFileName, Messages.CLFNI0136I_Form.toString(), "tabFolder"}; //$NON-NLS-1$
					sLog.fatal(Messages.CLFNI0161E_ParseFieldElemError, logParms);
				}
				result = false;
			}else{
				//create tabs for each tab node
				for(int cnt = 0;cnt<tabNodes.getLength();++cnt){
					// Each child element becomes its own FormTab. A tab whose parse fails is left
					// out of mTabs, so mTabs can be shorter than the node list.
					FormTab tab = new FormTab();
					boolean tabResult = tab.parse(pXpath, tabNodes.item(cnt), pFieldNameMap, pFieldUidMap, pFileName);
					if(tabResult){
						mTabs.add(tab);
					}else{
						result = false;
					}
				}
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

		pBuf.append(pPadding).append("    tabs\n"); //$NON-NLS-1$
		pBuf.append(pPadding).append("    {\n"); //$NON-NLS-1$
		for(int cnt=0;cnt < mTabs.size();++cnt){
			// Tabs are nested eight spaces deeper than the folder's own padding, inside the braces
			// written above.
			pBuf.append(mTabs.get(cnt).toString(pPadding.length()+8));
		}
		pBuf.append(pPadding).append("    }\n"); //$NON-NLS-1$
	}


	/**
	 * Returns the ArrayList object of all tabs
	 *@return the ArrayList object of all tabs
	 **/
	public ArrayList<FormTab> getTabs() {
		// This returns the live list, not a copy. Changes made by callers show up in this folder.
		return mTabs;
	}
}
