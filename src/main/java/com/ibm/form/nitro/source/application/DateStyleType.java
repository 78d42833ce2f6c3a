/*
 * Maps the lexical date style names used in the XML to enum constants and back. fromValue scans
 * every constant and returns null for an unknown or null name, which DateType then replaces with a
 * default.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How a date shows.
 */
@XmlEnum
public enum DateStyleType {

	@XmlEnumValue("short")
	SHORT("short"),
	@XmlEnumValue("medium")
	MEDIUM("medium"),
	@XmlEnumValue("long")
	LONG("long"),
	@XmlEnumValue("full")
	FULL("full"),
	@XmlEnumValue("numeric")
	NUMERIC("numeric");

	private final String value;

	DateStyleType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static DateStyleType fromValue(String v) {
		for (DateStyleType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The lexical value, which the formatters take.
	 */
	@Override
	public String toString() {
		// Gives the lower-case text, e.g. "medium" rather than the constant name "MEDIUM".
		return value;
	}
}
