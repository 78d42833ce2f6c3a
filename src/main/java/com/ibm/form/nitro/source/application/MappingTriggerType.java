/*
 * Maps the single lexical trigger auto to its constant. Any other text, including null or "Auto",
 * makes fromValue return null, so a caller that receives null must decide what it means.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * When a service mapping runs.
 */
@XmlEnum
public enum MappingTriggerType {

	@XmlEnumValue("auto")
	AUTO("auto");

	private final String value;

	MappingTriggerType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static MappingTriggerType fromValue(String v) {
		for (MappingTriggerType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
