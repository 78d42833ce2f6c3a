package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An action of a state: its label, name, action type, description and zero or more branches.
 */
public class FormStateAction
{
    /// Logger.
    private static Log sLog = LogFactory.getLog(FormStateAction.class);

    
    private String mDescription;
    private String mLabel;
    private String mName;
    private String mActionType;
    
    /** 
     * Action's list of branches. An array list is used
     * for the branches in order to allow for an action to contain
     * zero or more branches.
     */    
    ArrayList<FormStateBranch> mBranches = new ArrayList<FormStateBranch>();

    /**
     * Returns all branches for this action.
     * @return the list of all the branches (0 if none exist)
     */
    public ArrayList<FormStateBranch> getBranches() {
		return mBranches;
	}
	
    /**
     * Returns the description of the action.
     * @return the description of the action.
     */
    public String getDescription() {
		return mDescription;
	}

	/**
	 * Returns the name of the action.
	 * @return The name of the action.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Returns the label of the action.
	 * @return The label of the action.
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
     * Returns the action type.
     * @return The action type. 
     */
    public String getActionType() {
        return mActionType;
    }
    
	/**
	 * Requests the action to parse itself using the XPath parser. An action is composed of:
	 * - attributes: name, label and action type
	 * - a description
	 * - a list of branches (optional)
	 *  
	 * @param pXpath XPath parser.
	 * @param pStateNode the node containing all the action information.
	 * @param pFileName The file that contains this action. It is used for error formatting.
	 * @return <b>true</b> on success, <b>false</b> otherwise.
	 * @exception XPathExpressionException if any expression has an invalid syntax.
	 * 
	 * see javax.xml.xpath.XPath   
	 */
    boolean parse(XPath pXpath, Node pStateNode, String pFileName) throws XPathExpressionException
	{
    	boolean         result = true;
        NodeList		branchNodes = null;
        
        mLabel = Utils.getAttributeValue("label", pStateNode);
        mName = Utils.getAttributeValue("name", pStateNode);
        
        // The name must be non-empty, while the label only has to be non-null, so an empty label
        // is accepted.
        if ((null != mLabel) && (null != mName) && (0 != mName.length()) && result)
        {
        	// The action type and the description are optional and are stored as read.
        	mActionType = Utils.getAttributeValue("action", pStateNode);
        	mDescription = Utils.getFirstChildTextValue("description", pStateNode);
        	
        	// Parse branches
            branchNodes = Utils.getDescendentNodes("branch", pStateNode);
            // Only "branch" elements that sit directly under the action node are parsed.
            if ( (null != branchNodes) && (0 != branchNodes.getLength()) )
            {
                // Parsing stops at the first branch that fails, and false is returned. Branches
                // parsed before it stay in mBranches, which is never cleared between calls.
                for (int i=0; result && (i<branchNodes.getLength()); i++)
                {
                	FormStateBranch branch = new FormStateBranch();
                    
                    result = branch.parse(pXpath, branchNodes.item(i), pFileName);
                    if (result)
                    {
                    	mBranches.add(branch);
                    }
                }
                
            }
        }
        else 
        { 
        	result = false; 
            if (sLog.isFatalEnabled())
            {
                // The second parameter names the element type in the shared parse error message.
                String[] logParms = {pFileName, "action"};
                sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
            }
        }

        return result;
	}
	
	/**
	 * Converts an action into a string.<br>
	 * Nota: this method should be used for testing purposes only. 
	 */
	public String toString()
	{
		return toString(0);
	}
	
	/**
	 * Converts an action into a string.<br>
	 * Nota: this method should be used for testing purposes only. 
	 * @param pPadding The action's padding.
	 */
	public String toString(int pPadding)
	{
        StringBuffer buf = new StringBuffer(100);
        StringBuffer padding = new StringBuffer(pPadding);
        
        // Initialize the padding
        for (int i=0; i<pPadding; i++)
        {
            padding.append(' ');
        }
        
        buf.append(padding).append("action\n");
        buf.append(padding).append("{\n");
        buf.append(padding).append("    label=\"").append(mLabel).append("\"\n");
        buf.append(padding).append("    name=\"").append(mName).append("\"\n");
        buf.append(padding).append("    action=\"").append(mActionType).append("\"\n");
        buf.append(padding).append("    description=\"").append(mDescription).append("\"\n");
        
        for (int i=0; i<mBranches.size(); i++)
        {
            // Branches are indented 8 past the action padding.
            buf.append(mBranches.get(i).toString(pPadding + 8));
        }
        buf.append(padding).append("    }\n");
        buf.append(padding).append("}\n");
        
        return buf.toString();
	}
}
