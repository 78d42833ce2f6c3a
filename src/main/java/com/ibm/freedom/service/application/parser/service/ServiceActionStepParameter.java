package com.ibm.freedom.service.application.parser.service;

import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.service.application.parser.GroovyEncoding;
import com.ibm.freedom.service.application.parser.Utils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * A named step parameter whose value is either a field name or literal text.
 */
public class ServiceActionStepParameter {
    private static Log sLog = LogFactory.getLog(ServiceActionStep.class);
    
    /**
     * The parameter name.
     */
    private String mName;

    /**
     * The parameter value or field name which could include special characters.
     */
    private String mValue;
    
    /**
     * If true, the mValue represents a field name e.g. mValue='uidPerson'
     * which was the name of a field, and not the text value of the field.
     */
    private boolean mIsField;
    
    /**
     * Return the groovy escaped value.
     * @return the escaped value
     */
    private String getGroovyEscapedValue() {
        // Field names go through escapeString, and literal text through
        // escapeStringRetainVariables. Only toString uses this.
        return mIsField ? GroovyEncoding.escapeString(mValue) : GroovyEncoding.escapeStringRetainVariables(mValue);
    }

    /**
     * @return mName
     */
    public String getName() {
        return mName;
    }

    /**
     * @return mValue
     */
    public String getValue() {
        return mValue;
    }
    
    boolean parse(XPath pXpath, Node pParameterNode, String pFileName) throws XPathExpressionException {
        boolean result = true;
        
        mName = Utils.getAttributeValue("name", pParameterNode);

        // An empty name is fatal: it is logged, false is returned, and the value stays unset.
        if (0 == mName.length()) {
            if (sLog.isFatalEnabled()) {
                String[] logParms = { pFileName, "parameter" };
                sLog.fatal(Messages.CLFNI0165E_ParseServiceElemError, logParms);
            }
            result = false;
        } else {

            // A non-empty field attribute wins over the element text. For example,
            // field="uidPerson" gives value "uidPerson" and mIsField true. An empty field
            // attribute counts as absent.
            String field = Utils.getAttributeValue("field", pParameterNode);
            mIsField = null != field && 0 != field.length();
            if (mIsField) {
                mValue = field;
            } else {
                mValue = Utils.getFirstChildTextValue(".", pParameterNode);
            }
        }
        return result;
    }

    public String toString(int pPadding) {
        StringBuffer buf = new StringBuffer(500);
        StringBuffer padding = new StringBuffer(pPadding);
        for (int i = 0; i < pPadding; i++) {
            padding.append(' ');
        }

        buf.append(padding).append("parameter name=").append(mName).append("\n");
        buf.append(padding).append("          value=\"").append(getGroovyEscapedValue()).append("\"\n");

        return buf.toString();
    }

    @Override
    public String toString() {
        return toString(0);
    }
}
