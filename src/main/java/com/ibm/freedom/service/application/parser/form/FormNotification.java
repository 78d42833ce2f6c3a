/*
 * Holds the notification of a form: how it is presented, its text content, and whether an email is
 * sent. The package-private parse fills these fields from a notification node, or returns false
 * when the form has none. toString(int) dumps the values as an indented block.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormNotification
{
    private String mPresentationType;
    private String mPresentationValue;
    private boolean mSendEmail;

    public String getPresentationType()
    {
        return mPresentationType;
    }

    public String getPresentationValue()
    {
        return mPresentationValue;
    }

    public boolean getSendEmail()
    {
        return mSendEmail;
    }

    /**
     * Package-private, so only code in this package can fill a notification.
     */
    boolean parse(XPath pXpath, Node pNotificationNode, String pFileName) throws XPathExpressionException
    {
        if (null == pNotificationNode)
        {
            // Fields stay null and false when there is no node, so getters on such an object
            // return null for both presentation values.
            return false;	// Return here if no notification in the form.
        }

        mPresentationType = Utils.getAttributeValue("presentationType", pNotificationNode);
        // getTextContent joins the text of the node and all its descendants, so nested markup is
        // flattened to plain text here.
        mPresentationValue = pNotificationNode.getTextContent();
        String value =  Utils.getAttributeValue("sendEmail", pNotificationNode);
        // Only the exact string "true" turns email sending on.
        mSendEmail = value.equals("true");
        
        return true;
    }

    public String toString(int pPadding)
    {
        StringBuffer buf = new StringBuffer(100);
        // A negative pPadding throws NegativeArraySizeException; otherwise the prefix is pPadding
        // spaces put before every line.
        StringBuffer padding = new StringBuffer(pPadding);

        for (int i = 0; i < pPadding; i++)
        {
            padding.append(' ');
        }

        buf.append(padding).append("notification\n");
        buf.append(padding).append("{\n");
        buf.append(padding).append("    presentationType=\"").append(mPresentationType).append("\"\n");
        buf.append(padding).append("    sendEmail=\"").append(mSendEmail).append("\"\n");
        buf.append(padding).append("    content=\"").append(mPresentationValue).append("\"\n");
        buf.append(padding).append("}\n");

        return buf.toString();
    }
}
