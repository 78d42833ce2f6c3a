/*
 * Reads a field's display state from a state XML node: which field it targets, and whether that
 * field is shown and editable. parse takes the target from the uid attribute and falls back to the
 * name attribute when uid is missing or empty. When neither gives a non-empty identifier, parse
 * returns false and writes a fatal log entry. The flags are read only once a target is known.
 * toString gives an indented text dump.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormFieldState
{
    /**
     * One logger shared by all instances, used only for the parse failure message.
     */
    private static Log sLog = LogFactory.getLog(FormFieldState.class);

    /**
     * Stays false on a new object unless the field is shown and its editable attribute is exactly
     * "true", so a hidden field never reports editable.
     */
    private boolean mEditable = false;
    /** UID or name for field */
    private String mUID;
    private boolean mShown;

    public String getUID()
    {
        return mUID;
    }

    public boolean isEditable()
    {
        return mEditable;
    }

    public boolean isShown()
    {
        return mShown;
    }
    
    public boolean parse (XPath pXpath, Node pStateNode, String pFileName) throws XPathExpressionException
    {
        boolean result = true;
        
        // Get the uid.
        mUID = Utils.getAttributeValue("uid", pStateNode);

        // If not found, try name.
        if (null == mUID || (null != mUID && 0 == mUID.length()) )
        {
            mUID = Utils.getAttributeValue("name", pStateNode); 		
        }
        // Example: uid="" with name="total" targets "total"; uid="a1" wins over any name.
        if (null != mUID && 0 != mUID.length() )
        {
            // Set shown and editable.
            String value = Utils.getAttributeValue("shown", pStateNode);    
            // Only the exact string "true" counts as shown.
            mShown = (value.equals("true") ? true : false);

            // Only test if shown.
            if (mShown)
            {
            	value = Utils.getAttributeValue("editable", pStateNode);
                mEditable = (value.equals("true") ? true : false);		    	       	
            }
        }
        else
        {
            // On this path shown and editable are left at their previous values; the caller learns
            // of the failure only through the false result.
            result = false;
            
            if (sLog.isFatalEnabled())
            {
                // The file name and the element name "state" are passed as the parameters of the
                // parse-error message.
                String[] logParms = {pFileName, "state"};
                
                sLog.fatal(Messages.CLFNI0158E_ParseElemError, logParms);
            }
        }

        return result;
    }
    
    public String toString()
    {
        return toString(0);
    }

    public String toString(int pPadding)
    {
        StringBuffer buf = new StringBuffer(100);
        // A negative pPadding throws NegativeArraySizeException here; the prefix is built once and
        // reused on each line.
        StringBuffer padding = new StringBuffer(pPadding);

        for (int i = 0; i < pPadding; i++)
        {
            padding.append(' ');
        }

        buf.append(padding).append("state (").append(mUID).append(")\n");
        buf.append(padding).append("{\n");
        buf.append(padding).append("    editable=\"").append(mEditable).append("\"\n");
        buf.append(padding).append("    shown=\"").append(mShown).append("\"\n");
        buf.append(padding).append("}\n");

        return buf.toString();
    }
}
