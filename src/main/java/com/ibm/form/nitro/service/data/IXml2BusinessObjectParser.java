/*
 * Declares one conversion from a DOM element into a business object map.
 */
package com.ibm.form.nitro.service.data;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads a business object from its XML element.
 */
public interface IXml2BusinessObjectParser {

    Map<String, Object> getBusinessObject(Element pElement);
}
