/*
 * Maps the lexical placement names top, left and right to constants. fromValue returns null for
 * anything else, and FormType turns that into TOP, so "Left" with a capital also ends up as TOP.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Where the labels of a form or app page go.
 */
@XmlEnum
public enum LabelsPlacementType {

	@XmlEnumValue("top")
	TOP("top"),
	@XmlEnumValue("left")
	LEFT("left"),
	@XmlEnumValue("right")
	RIGHT("right");

	private final String value;

	LabelsPlacementType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static LabelsPlacementType fromValue(String v) {
		for (LabelsPlacementType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
