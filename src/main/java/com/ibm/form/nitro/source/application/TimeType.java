/*
 * Binds a time element. Its timeStyle attribute is returned as raw text, null when absent, and is
 * not mapped to a constant.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A time element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TimeType extends BaseUIType {
	@XmlAttribute(name = "timeStyle")
	protected String timeStyle;

	public String getTimeStyle() {
		return timeStyle;
	}
}
