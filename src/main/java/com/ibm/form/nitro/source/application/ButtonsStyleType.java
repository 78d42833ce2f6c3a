/*
 * Fixed set of styles for table buttons, mapped to and from their lexical text in the document.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * How the buttons of a table show.
 */
@XmlEnum
public enum ButtonsStyleType {

	/**
	 * Each XmlEnumValue gives the text the binding reads and writes; the constructor stores the
	 * same text for value() and fromValue.
	 */
	@XmlEnumValue("iconOnly")
	ICON_ONLY("iconOnly"),
	@XmlEnumValue("labelOnly")
	LABEL_ONLY("labelOnly"),
	@XmlEnumValue("iconLabel")
	ICON_LABEL("iconLabel");

	private final String value;

	ButtonsStyleType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static ButtonsStyleType fromValue(String v) {
		// Linear, case-sensitive match on the stored text: iconLabel gives ICON_LABEL, while
		// IconLabel or null gives null.
		for (ButtonsStyleType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
