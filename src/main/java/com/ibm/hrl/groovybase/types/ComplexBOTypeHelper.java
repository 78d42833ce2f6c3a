/*
 * Converts a complex attribute, held in the business object as a nested map, to and from XML.
 * Writing emits one element named after the attribute, with one child element per inner-map entry
 * holding its text. Reading rebuilds the nested map from the child elements of the first matching
 * element. Subclasses can adjust the inner map just before it is written by overriding
 * postProcessInnerMap.
 */
package com.ibm.hrl.groovybase.types;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ComplexBOTypeHelper extends BOTypeHelper
{

    /**
     * Generic constructor
     *
     * @param pAttributeName Name of the attribute
     * @param pIsMandatory   Sets whether this is mandatory or not
     */
    ComplexBOTypeHelper(String pAttributeName, boolean pIsMandatory)
    {
        super(pAttributeName, pIsMandatory);
    }

    public void getBusinessObject2Xml(Document pDocument, Element pElement, Map<String, Object> pBusinessObject)
    {
        // The attribute element is appended even when the inner map is null, so the output always
        // contains it, possibly with no children.
        Element element = pDocument.createElement(mAttributeName);
        pElement.appendChild(element);

        Map<String, Object> innerMap = (Map<String, Object>) pBusinessObject.get(mAttributeName);
        // The hook runs before the null check, so an overriding method receives null when the
        // attribute is absent.
        postProcessInnerMap(innerMap);
        if (null != innerMap)
        {
            for (Map.Entry<String, Object> entry : innerMap.entrySet()) {
                Element child = pDocument.createElement(entry.getKey());
                element.appendChild(child);

                // A null value becomes whatever getNonNullString returns, and characters
                // unsuitable for a text node are stripped before the node is created.
                String strValue = removeUnexpectedTextNodeChars(getNonNullString(entry.getValue()));
                Text text = pDocument.createTextNode(strValue);
                child.appendChild(text);
            }
        }
    }

    // placeholder for sub-classes
    protected void postProcessInnerMap(Map<String, Object> pInnerMap) {
    }

    public void getXml2BusinessObject(Element pElement, Map<String, Object> pBusinessObject)
    {
        // Create an inside map
        pBusinessObject.put(mAttributeName, new HashMap<String, Object>());
        // getElementsByTagName searches all descendants, so a nested element with the same name
        // could also be in the list; only item 0 is used.
        NodeList list = pElement.getElementsByTagName(mAttributeName);
        // Retrieve the first element. This should be the only one
        list = list.item(0).getChildNodes();

        for (int i = 0; i < list.getLength(); i++)
        {
            Node child = list.item(i);
            // Text and comment nodes, such as whitespace between elements, are skipped; only
            // element children become map entries, keyed by tag name, and their values are always
            // Strings.
            if (Node.ELEMENT_NODE == child.getNodeType())
            {
                String textValue = getTextValue((Element) child);
                ((Map<String, Object>) pBusinessObject.get(mAttributeName)).put(((Element) child).getTagName(), textValue);
            }
        }
    }
}
