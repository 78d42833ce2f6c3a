/*
 * Holds one rule attached to a form field, read from the attributes of a rule XML node, together
 * with the type-level field and rule that the rule points to. parse records the action, the type
 * and the uids of the affecting field and affecting rule, but only when isUsing is "true". The
 * matching TypeField and TypeFieldRule objects come in later through the two setters. The operand
 * and operator getters read straight through to that TypeFieldRule, so setAffectingRule must be
 * called before them. toString renders the parsed values as an indented text block.
 */
package com.ibm.freedom.service.application.parser.form;

import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.service.application.parser.type.TypeField;
import com.ibm.freedom.service.application.parser.type.TypeFieldRule;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class FormFieldRule
{
    private String mAction;
    private String mType;
    private boolean mUsing;
    /**
     * The two resolved objects below are filled only by setAffectingField and setAffectingRule;
     * parse stores only their uids.
     */
    private TypeField mAffectingField;
    private String mAffectingFieldUid;
    private TypeFieldRule mAffectingRule;
    private String mAffectingRuleUid;

    public String getAction()
    {
        return mAction;
    }
    
    public TypeField getAffectingField()
    {
        return mAffectingField;
    }

    public String getAffectingFieldUid()
    {
        return mAffectingFieldUid;
    }
    
    /**
     * Delegates to the affecting rule, so this and the next two getters throw NullPointerException
     * until setAffectingRule has stored a non-null rule.
     */
    public ArrayList<String> getOperands()
    {
        return mAffectingRule.getOperands();
    }
    
    public String getOperand(int pIndex)
    {
        return mAffectingRule.getOperand(pIndex);
    }
    
    public String getOperator()
    {
        return mAffectingRule.getOperator();
    }
    
    public String getType()
    {
        return mType;
    }

    public boolean isUsing()
    {
        return mUsing;
    }
    
    public String getAffectingRuleUid()
    {
        return mAffectingRuleUid;
    }

    public void setAffectingRule(TypeFieldRule pAffectingRule)
    {
        mAffectingRule = pAffectingRule;
    }

    public boolean parse(XPath pXpath, Node pRuleNode, String pFileName) throws XPathExpressionException
    {
        boolean result = true;

        String temp = Utils.getAttributeValue("isUsing", pRuleNode);
        // A missing attribute, or any value other than exactly "true", leaves the rule unused; the
        // comparison is case-sensitive, so "TRUE" also counts as false.
        mUsing = null != temp && temp.equals("true");
        
        // An unused rule reads nothing more, so on a new object action, type and both uids stay
        // null, and toString prints them as "null".
        if (mUsing)
        {
            mAction = Utils.getAttributeValue("action", pRuleNode);
            mAffectingFieldUid = Utils.getAttributeValue("affectingField", pRuleNode);
            mAffectingRuleUid = Utils.getAttributeValue("affectingRule", pRuleNode);
            mType = Utils.getAttributeValue("type", pRuleNode);
        }

        // Nothing in parse sets result to false, so parse always reports success.
        return result;
    }

    public void setAffectingField(TypeField pField)
    {
        mAffectingField = pField;
    }
    
    public String toString()
    {
        return toString(0);
    }

    public String toString(int pPadding)
    {
        StringBuffer buf = new StringBuffer(100);
        // A negative pPadding makes this StringBuffer constructor throw
        // NegativeArraySizeException; zero gives an empty prefix.
        StringBuffer padding = new StringBuffer(pPadding);
        
        for ( int i=0; i<pPadding; i++ )
        {
            padding.append(' ');
        }
        
        // Every line starts with the same prefix, so with pPadding 4 the whole block, braces
        // included, is shifted four spaces and the attribute lines eight.
        buf.append(padding).append("rulee (").append(mType).append(")\n");
        buf.append(padding).append("{\n");
        buf.append(padding).append("    isUsing=\"").append(mUsing).append("\"\n");
        buf.append(padding).append("    affectingField=\"");
        buf.append(mAffectingFieldUid).append("\"\n");
        buf.append(padding).append("    action=\"").append(mAction).append("\"\n");
        buf.append(padding).append("}\n");

        return buf.toString();
    }
}
