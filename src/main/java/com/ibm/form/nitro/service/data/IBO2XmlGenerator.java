/*
 * Adds a business object under pElement. pDocument is passed too because DOM nodes must be created
 * by the document that will own them.
 */
package com.ibm.form.nitro.service.data;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a business object as XML.
 */
public interface IBO2XmlGenerator {

    void generateXml(Map<String, Object> pBusinessObject, Document pDocument, Element pElement);
}
