/*
 * Processing-instruction form field that keeps an instruction text and a tabbable value from child
 * elements of its node. getInstruction returns the text as parsed. getPrintView builds a
 * print-ready form of it on each call, from the form, the new UI types, the application and a URL
 * prefix. finishParse copies the two values without defaults and always succeeds. finishToString
 * appends them to the caller's dump.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.form.nitro.source.application.BaseUIType;
import com.ibm.freedom.service.application.parser.Application;
import com.ibm.freedom.service.application.parser.Form;
import com.ibm.freedom.service.application.parser.GroovyEncoding;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.RichTextWidgetUtils;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormProcessingInstruction extends FormField
{
    private String mInstruction;
    private String mTabbable;

    public FormProcessingInstruction()
    {
        super("processingInstruction");
    }

    /**
     * Runs three steps in order: the raw instruction goes through GroovyEncoding.percent and then
     * escapeBackSlash. RichTextWidgetUtils.processFormPrint then processes the encoded text
     * against the form's bound type, the new UI types, the application and pURLPrefix.
     * GroovyEncoding.printTemplate with false turns that into the returned string. Nothing is
     * cached, so each call repeats all three steps.
     */
    public String getPrintView(Form pForm, Map<String, BaseUIType> pNewUITypes, Application pApplication,
        String pURLPrefix)
    {
        // resolve placeholders
        String contentToProcess = GroovyEncoding.escapeBackSlash(
            GroovyEncoding.percent(mInstruction));
        String processedContent = RichTextWidgetUtils
            .processFormPrint(contentToProcess, pForm.getBoundType(),
                pNewUITypes, pApplication, pURLPrefix);
        
        return GroovyEncoding.printTemplate(processedContent, false);
    }
        
    /** Returns the instruction text as parsed, without the processing done for the print view. */
    public String getInstruction()
    {
        return mInstruction;
    }

    public String getTabbable()
    {
        return mTabbable;
    }

    @Override
    protected boolean finishParse(XPath pXpath, Node pFieldNode, HashMap<String,FormField> pFieldNameMap,
        HashMap<String,FormField> pFieldUidMap, String pFileName) throws XPathExpressionException
    {
        // Stored raw; every transformation is left to getPrintView, so the instruction kept here
        // stays in its parsed form.
        mInstruction = Utils.getFirstChildTextValue("instruction", pFieldNode);
        mTabbable = Utils.getFirstChildTextValue("tabbable", pFieldNode);

        // Reports success unconditionally and does not call super.finishParse.
        return true;
    }

    @Override
    protected void finishToString(StringBuffer pBuf, StringBuffer pPadding)
    {
        // Adds two lines, each with the caller's padding plus four spaces; the label "tababble" is
        // printed as written.
        pBuf.append(pPadding).append("    instruction=\"").append(mInstruction).append("\"\n");
        pBuf.append(pPadding).append("    tababble=\"").append(mTabbable).append("\"\n");
    }
}
