/*
 * Every subclass inherits these two catch-all fields. JAXB fills them during unmarshalling and
 * writes their contents back out when marshalling.
 */
package com.ibm.form.nitro.source.application;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Keeps the attributes and child elements that a subclass does not bind, so that a document that
 * is read and written again loses none of them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class ExtensibleType {
	/**
	 * Keyed by the qualified attribute name and holding each attribute's text value.
	 */
	@XmlAnyAttribute
	protected Map<QName, String> otherAttributes;
	/**
	 * Holds the unbound child elements as DOM nodes, in document order.
	 */
	@XmlAnyElement
	protected List<Element> otherElements;
}
