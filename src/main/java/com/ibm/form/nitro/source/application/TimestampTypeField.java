/*
 * Binds a timestamp field of a data type. The min and max attributes are kept as unparsed text,
 * each null when absent, and nothing checks one against the other.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A timestamp field of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TimestampTypeField extends BaseType {
	@XmlAttribute(name = "min")
	protected String min;
	@XmlAttribute(name = "max")
	protected String max;

	public String getMin() {
		return min;
	}

	public String getMax() {
		return max;
	}
}
