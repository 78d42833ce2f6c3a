/*
 * Binds a number element whose length and placeHolder attributes are returned as raw strings, null
 * when absent. Unlike NumberTypeField, nothing is parsed here, so a length of "abc" comes back as
 * is.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A number element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NumberType extends BaseUIType {
	@XmlAttribute(name = "length")
	protected String length;
	@XmlAttribute(name = "placeHolder")
	protected String placeHolder;

	public String getLength() {
		return length;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}
}
