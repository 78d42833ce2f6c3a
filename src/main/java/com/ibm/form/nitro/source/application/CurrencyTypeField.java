/*
 * Currency field of a type with optional min and max bounds, kept as text and parsed to BigDecimal
 * on each read.
 */
package com.ibm.form.nitro.source.application;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A currency field of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CurrencyTypeField extends BaseType {
	/**
	 * Stored as text, so the binding accepts any value here and parsing waits for the getters.
	 */
	@XmlAttribute(name = "min")
	protected String min;
	@XmlAttribute(name = "max")
	protected String max;

	/**
	 * @return the number, or null when the attribute is absent or not a number
	 */
	public BigDecimal getMin() {
		// Trimmed first, so " 10.50 " gives 10.50. Text such as ten, or an empty value, throws
		// inside and ends as null, the same result as an absent attribute.
		if (min != null) {
			try {
				return new BigDecimal(min.trim());
			} catch (NumberFormatException ex) {
				// not a number
			}
		}
		return null;
	}

	/**
	 * @return the number, or null when the attribute is absent or not a number
	 */
	public BigDecimal getMax() {
		if (max != null) {
			try {
				return new BigDecimal(max.trim());
			} catch (NumberFormatException ex) {
				// not a number
			}
		}
		return null;
	}
}
