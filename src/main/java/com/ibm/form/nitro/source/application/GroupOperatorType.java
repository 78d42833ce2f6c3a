/*
 * Maps the lexical operators and and or to enum constants. fromValue compares case-sensitively, so
 * "AND" or null gives null. Unlike DateStyleType, toString is not overridden, so it yields the
 * constant name.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How the conditions of a group combine.
 */
@XmlEnum
public enum GroupOperatorType {

	@XmlEnumValue("and")
	AND("and"),
	@XmlEnumValue("or")
	OR("or");

	private final String value;

	GroupOperatorType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static GroupOperatorType fromValue(String v) {
		for (GroupOperatorType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
