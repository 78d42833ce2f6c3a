/*
 * HTML-area form field that keeps four child-element texts of its node: the HTML content, the
 * mode, the tabbable value and the labelledBy reference. finishParse copies them as found, with no
 * defaults or checks. finishToString appends them to the text dump that the caller has already
 * started.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;

import java.util.HashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormHtmlArea extends FormField
{
    private String mHtmlContent;
    private String mMode;
    private String mTabbable;
    private String mLabelledBy;

    public FormHtmlArea()
    {
        super("htmlArea");
    }

    public String getHtmlContent()
    {
        return mHtmlContent;
    }

    public String getMode()
    {
        return mMode;
    }

    public String getTabbable()
    {
        return mTabbable;
    }

    public String getLabelledBy()
    {
        return mLabelledBy;
    }

    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String,FormField> pFieldNameMap,
        HashMap<String,FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        // Values are stored exactly as Utils returns them, so a missing child gives whatever that
        // lookup yields and no default is applied.
        mHtmlContent = Utils.getFirstChildTextValue("htmlContent", pFieldNode);
        mMode = Utils.getFirstChildTextValue("mode", pFieldNode);
        mTabbable = Utils.getFirstChildTextValue("tabbable", pFieldNode);
        mLabelledBy = Utils.getFirstChildTextValue("labelledBy", pFieldNode);

        // Always reports success, and does not call super.finishParse, so no parent-level parsing
        // happens through this method.
        return true;
    }

    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        // Appends to the caller's buffer, each line prefixed by the caller's padding plus four
        // spaces; the label "tababble" is printed as written.
        pBuf.append(pPadding).append("    htmlContent=\"").append(mHtmlContent).append("\"\n");
        pBuf.append(pPadding).append("    mode=\"").append(mMode).append("\"\n");
        pBuf.append(pPadding).append("    tababble=\"").append(mTabbable).append("\"\n");
        pBuf.append(pPadding).append("    labelledBy=\"").append(mLabelledBy).append("\"\n");
    }
}
