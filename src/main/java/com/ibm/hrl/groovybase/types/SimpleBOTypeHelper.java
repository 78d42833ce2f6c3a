package com.ibm.hrl.groovybase.types;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Simple BO data type helper.
 * <p/>
 * Handles data types that have simple representation (simple -> no complex mapping, e.g. String, DateTime, Integer).
 */
public class SimpleBOTypeHelper extends BOTypeHelper {

    /**
     * The constructor is package-private, so only handlers in this package create the helper.
     */
    SimpleBOTypeHelper(String pAttributeName, boolean pIsMandatory) {
        super(pAttributeName, pIsMandatory);
    }

    /**
     * Creates XML node for business object attribute. Format: <code><AttrName>attributeValue</AttrName></code>
     *
     * @param pDocument       Document used to create elements.
     * @param pElement        Parent XML element.
     * @param pBusinessObject Business object instance.
     * @see com.ibm.hrl.groovybase.types.BOTypeHelper#getBusinessObject2Xml(org.w3c.dom.Document, org.w3c.dom.Element, java.util.Map)
     */
    @Override
    public void getBusinessObject2Xml(Document pDocument, Element pElement, Map<String, Object> pBusinessObject) {
        Object value = pBusinessObject.get(mAttributeName);

        String attValue = getNonNullString(value);
        // The cleaned string, not the raw value, is what goes into the text node.
        attValue = removeUnexpectedTextNodeChars(attValue);
        // The element is named after the attribute. An attribute name that is not a valid XML name
        // makes createElement throw a DOMException.
        Element element = pDocument.createElement(mAttributeName);
        pElement.appendChild(element);
        Text text = pDocument.createTextNode(attValue);
        element.appendChild(text);
    }

    /**
     * Extracts attribute data from Xml element.
     *
     * @param pElement        XML element containing attribute data.
     * @param pBusinessObject Business object instance to be filled with extracted data.
     * @see com.ibm.hrl.groovybase.types.BOTypeHelper#getXml2BusinessObject(org.w3c.dom.Element, java.util.Map)
     */
    @Override
    public void getXml2BusinessObject(Element pElement, Map<String, Object> pBusinessObject) {

        // getElementsByTagName searches all descendants in document order, and only the first
        // match is read. If there is no such element, item(0) returns null and null is passed on
        // to getTextValue.
        NodeList list = pElement.getElementsByTagName(mAttributeName);

        Element element = (Element) list.item(0);
        pBusinessObject.put(mAttributeName, getTextValue(element));
    }
}
