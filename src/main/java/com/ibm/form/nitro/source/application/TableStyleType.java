/*
 * Maps the two tableStyle attribute values to constants. value() gives the text written to the
 * document, and fromValue goes the other way.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Where the buttons of a table go.
 */
@XmlEnum
public enum TableStyleType {

	@XmlEnumValue("buttonsBelow")
	BUTTONS_BELOW("buttonsBelow"),
	@XmlEnumValue("buttonsOnRight")
	BUTTONS_ON_RIGHT("buttonsOnRight");

	private final String value;

	TableStyleType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static TableStyleType fromValue(String v) {
		// Linear scan. Null or unknown text matches nothing, since equals with null is false, and
		// TableType turns that null into BUTTONS_BELOW.
		for (TableStyleType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
