/*
 * Maps the lexical style in-place, with its hyphen, to IN_PLACE. fromValue returns null for
 * anything else, and NavigatorType replaces that null with IN_PLACE.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How a page navigator is placed.
 */
@XmlEnum
public enum NavigatorStyleType {

	@XmlEnumValue("in-place")
	IN_PLACE("in-place");

	private final String value;

	NavigatorStyleType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static NavigatorStyleType fromValue(String v) {
		for (NavigatorStyleType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
