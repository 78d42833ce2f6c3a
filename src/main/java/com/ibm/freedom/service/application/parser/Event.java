/*
 * Represents one named event handler read from a DOM node, whose body is inline code, a service id
 * or a formula id. Two static tables, filled once in the static initializer, give for each known
 * event name the parameter names of the generated handler function and an optional line of code to
 * run first. getFunctionParams and getFunctionShim look up the event's name in those tables and
 * fall back to empty defaults for unknown names. parse fills the fields and rejects events that
 * have no name or no body of any kind.
 */
package com.ibm.freedom.service.application.parser;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class Event
{
    private static Log sLog = LogFactory.getLog(Event.class);
    private String     mName;
    private String     mCode;
    private String     mServiceId;
    private String     mFormulaId;
    
    // Lookup for the parameter names passed to the event handler function, keyed by event name.
    private static Map<String,ArrayList<String>> sEventsParams = new HashMap<String, ArrayList<String>>();
    
    // Code placed at the start of the event handler function, keyed by event name.
    private static Map<String, String> sEventsShim = new HashMap<String, String>();
    
    /**
     * Shared empty list returned for events with no parameter entry, so callers never receive
     * null.
     */
    private static ArrayList<String> EMPTY_PARAMS_LIST = new ArrayList<String>();
    
    static
    {
    	// setup parameter maps for events
        ArrayList<String> params = new ArrayList<String>();
        params.add("itemBO");
    	sEventsParams.put("onAdd", params);
    	sEventsParams.put("onRemove", params);
    	sEventsParams.put("onEdit", params);
    	
    	// For these three events the shim replaces itemBO with its facade before the handler body
    	// runs.
    	sEventsShim.put("onAdd", "itemBO = itemBO.getFacade();");
    	sEventsShim.put("onRemove", "itemBO = itemBO.getFacade();");
    	sEventsShim.put("onEdit", "itemBO = itemBO.getFacade();");   	    	
    	
    	params = new ArrayList<String>();
    	params.add("pActionId");
    	params.add("pButtonTitle");
    	sEventsParams.put("validateButtonPressed", params);
    	
    	params = new ArrayList<String>();
    	params.add("pOptions");
    	params.add("pBOArray");
    	sEventsParams.put("beforeOptionsUpdate", params);
    	
    	// onSuccess and onDataReceived share one list holding only pData.
    	params = new ArrayList<String>();
    	params.add("pData");
    	sEventsParams.put("onSuccess", params);
    	sEventsParams.put("onDataReceived", params);
    	
    	params = new ArrayList<String>();
    	params.add("pAllowSwitch");
    	params.add("pNavOptions");
    	sEventsParams.put("onNavigateAway", params);
    	
    	params = new ArrayList<String>();
    	params.add("savedBO");
    	sEventsParams.put("afterSave", params);	
    	
    	params = new ArrayList<String>();
    	params.add("rowData");
    	sEventsParams.put("onRowSelect", params);
    }

    public String getCode()
    {
        return mCode;
    }
    
    public String getServiceId()
    {
    	return mServiceId;
    }
    
    public String getFormulaId()
    {
    	return mFormulaId;
    }
    
    public String getFunctionShim()
    {
    	// A name with no shim, including a null name, gives an empty string.
    	return (sEventsShim.containsKey(mName) ? sEventsShim.get(mName) : "");
    }
    
    public ArrayList<String> getFunctionParams()
    {
    	ArrayList<String> params = sEventsParams.get(mName);
    	
    	if (params != null)
    		return params;
    	else
    		return EMPTY_PARAMS_LIST;
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Fails and logs when the name is empty, or when code, service id and formula id are all
     * empty; any one of those three is enough.
     */
    boolean parse(XPath pXpath, Node pEventNode, String pFileName) throws XPathExpressionException
    {
        boolean result = true;

        mName = Utils.getAttributeValue("name", pEventNode); //$NON-NLS-1$
        mServiceId = Utils.getAttributeValue("serviceId", pEventNode); //$NON-NLS-1$
        mFormulaId = Utils.getAttributeValue("formulaId", pEventNode); //$NON-NLS-1$
        // getTextContent joins the text of the node and all its descendants, so the handler code
        // is the element's whole text.
        mCode = pEventNode.getTextContent();

        if (0 == mName.length() || ( 0 == mCode.length() && 0 == mServiceId.length() && mFormulaId.length() == 0))
        {
            if (sLog.isFatalEnabled())
            {
                String[] logParms = { pFileName, "event" }; //$NON-NLS-1$
                sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
            }

            result = false;
        }

        return result;
    }

    @Override
    public String toString()
    {
        return toString(0);
    }

    /**
     * Only the name is printed, indented by pPadding spaces.
     */
    public String toString(int pPadding)
    {
        StringBuffer buf = new StringBuffer(500);
        StringBuffer padding = new StringBuffer(pPadding);

        for (int i = 0; i < pPadding; i++)
            padding.append(' ');

        buf.append(padding).append(mName).append("\n"); //$NON-NLS-1$

        return buf.toString();
    }
}
