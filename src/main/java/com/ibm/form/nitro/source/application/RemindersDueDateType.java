/*
 * Binds the type and value attributes of a due date as raw strings. Nothing here parses or checks
 * them, so callers interpret both and must handle null.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * When a stage is due.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RemindersDueDateType extends ExtensibleType {
	@XmlAttribute(name = "type")
	protected String type;
	@XmlAttribute(name = "value")
	protected String value;

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
}
