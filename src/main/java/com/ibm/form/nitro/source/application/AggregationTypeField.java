/*
 * JAXB binding of a type field whose boundType attribute names the type of the items it holds; the
 * name is returned as read, with no look-up.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A field that holds items of another type, named by boundType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AggregationTypeField extends BaseType {
	@XmlAttribute(name = "boundType")
	protected String boundType;

	public String getBoundType() {
		return boundType;
	}
}
