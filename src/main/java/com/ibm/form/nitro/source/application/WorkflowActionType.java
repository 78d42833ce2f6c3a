/*
 * Maps the action value "save" to its single constant. value() gives the text written, and
 * fromValue reads it back.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * What a stage action does.
 */
@XmlEnum
public enum WorkflowActionType {

	@XmlEnumValue("save")
	SAVE("save");

	private final String value;

	WorkflowActionType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static WorkflowActionType fromValue(String v) {
		// Any text other than "save", including null, gives null.
		for (WorkflowActionType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
