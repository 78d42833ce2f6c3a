/*
 * Binds a date element whose dateStyle attribute is stored as raw text and resolved to a constant
 * on each read.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A date element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DateType extends BaseUIType {
	@XmlAttribute(name = "dateStyle")
	protected String dateStyle;

	public DateStyleType getDateStyle() {
		// An absent or unrecognised style such as "tiny" makes fromValue return null, so the
		// getter falls back to SHORT.
		final DateStyleType value = DateStyleType.fromValue(dateStyle);
		return value == null ? DateStyleType.SHORT : value;
	}
}
