/*
 * Binds a timestamp element with date, time and print styles. Only the date style is mapped to a
 * constant with a default; the other two are returned as raw text.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A timestamp element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TimestampType extends BaseUIType {
	@XmlAttribute(name = "dateStyle")
	protected String dateStyle;
	@XmlAttribute(name = "timeStyle")
	protected String timeStyle;
	@XmlAttribute(name = "printStyle")
	protected String printStyle;

	public DateStyleType getDateStyle() {
		// An absent or unknown dateStyle gives null from fromValue, so SHORT is returned instead.
		final DateStyleType value = DateStyleType.fromValue(dateStyle);
		return value == null ? DateStyleType.SHORT : value;
	}

	public String getTimeStyle() {
		return timeStyle;
	}

	public String getPrintStyle() {
		return printStyle;
	}
}
