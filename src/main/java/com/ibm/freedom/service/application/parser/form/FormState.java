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
 * Represents a state element. 
 */
public class FormState
{
    /// Logger.
    private static Log sLog = LogFactory.getLog(FormState.class);
    
    private String mName;

    // The ID of the state.
    private String mID;
    
    // The UID of the state.
    private String mUID;
    
    /// A list of any FormStateAction within the State. An array list is
    /// used for the actions in order to allow for a State to contain
    /// zero or more actions (0 if it is a final state)
    ArrayList<FormStateAction> mActions = new ArrayList<FormStateAction>();

    /**
     * Returns all the actions that are part of the state or,
     * empty if it is a final state.
     * @return The list of actions. 
     */
    public ArrayList<FormStateAction> getActions() {
		return mActions;
	}
	
	/**
	 * Returns the Id of the state.
	 * @return The Id of the state.
	 */
	public String getID() {
		return mID;
	}
	
	/**
	 * Returns the UID of the state.
	 * @return The UID of the state.
	 */
	public String getUID() {
		return mUID;
	}

	/**
	 * Returns the name of the state.
	 * @return The name of the state. 
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Requests the state to parse itself using the XPath parser.
	 * @param pXpath XPath parser.
	 * @param pStateNode the node containing all the state information.
	 * @param pFileName The file that contains this state. It is used for error formatting.
	 * @return <b>true</b> on success, <b>false</b> otherwise.
	 * @exception XPathExpressionException if any expression has an invalid syntax.
	 * 
	 * see javax.xml.xpath.XPath   
	 */
	public boolean parse(XPath pXpath, Node pStateNode, String pFileName)  throws XPathExpressionException
	{
	    boolean         result = true;
        NodeList			actionNodes = null;
        
        // The ID falls back to the name, and the UID falls back to the ID. A state with only
        // name="Draft" therefore gets ID "Draft" and UID "Draft".
        mID = Utils.getAttributeValue("id", pStateNode);
        mUID = Utils.getAttributeValue("uid", pStateNode);
        mName = Utils.getAttributeValue("name", pStateNode);
        
        // Without an ID, the name is used as ID.
        if ( (mID == null) || ((null != mID) && (0 == mID.length())) )
        {
            mID = mName;
        }
        
        // A state with neither an ID nor a name fails with a fatal log, and none of its actions
        // are parsed.
        if ((null != mID) && (0 != mID.length()))
        {        	
            if ( (mUID == null) || ((null != mUID) && (0 == mUID.length())) )
            {
                // Without a UID, the ID will be used as UID too.
                mUID = mID;
            }
            
            // Parse actions
            actionNodes = Utils.getDescendentNodes("actions/action", pStateNode);
            if ( (null != actionNodes) && (0 != actionNodes.getLength()) )
            {
                // Parsing stops at the first action that fails, and false is returned. Actions
                // parsed before it stay in mActions, and the list is never cleared, so each call
                // appends to it.
                for (int i=0; result && (i<actionNodes.getLength()); i++)
                {
                    FormStateAction action = new FormStateAction();
                    
                    result = action.parse(pXpath, actionNodes.item(i), pFileName);
                    if (result)
                    {
                    	mActions.add(action);
                    }
                }
                
            }
        }
        else 
        { 
        	result = false; 
            if (sLog.isFatalEnabled())
            {
                String[] logParms = {pFileName, "state"};
                sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
            }
        }

        return result;
	}
	
	/**
	 * Converts a state into a string.<br>
	 * Nota: this method should be used for testing purposes only. 
	 */
	public String toString()
	{
		return toString(0);
	}
	
	/**
	 * Converts a state into a string.<br>
	 * Nota: this method should be used for testing purposes only. 
	 * @param pPadding The state's padding.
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
        
        // The first line is the state
        buf.append(padding).append("state (").append(mID).append(", ").append(mUID).append(")\n");
        buf.append(padding).append("{\n");

        // A final state has no actions, so no actions block is printed for it.
        if (0 != mActions.size())
        {
            buf.append(padding).append("    actions\n");
            buf.append(padding).append("    {\n");
            for (int i=0; i<mActions.size(); i++)
            {
                // Actions are indented 8 past the state padding, inside the "actions" braces.
                buf.append(mActions.get(i).toString(pPadding + 8));
            }
            buf.append(padding).append("    }\n");
        }

        buf.append(padding).append("}\n");
        
        return buf.toString();
	}
}
