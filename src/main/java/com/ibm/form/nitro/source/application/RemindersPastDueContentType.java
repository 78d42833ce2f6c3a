/*
 * Binds past-due mail: the same to, subject and body as the due mail, plus an enabled attribute.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The mail sent when a stage is past due.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RemindersPastDueContentType extends RemindersDueContentType {
	@XmlAttribute(name = "enabled")
	protected Boolean enabled;

	/**
	 * An absent attribute gives null, which reads as false, so past-due mail is off unless it is
	 * stated.
	 */
	public boolean isEnabled() {
		return enabled == null ? false : enabled;
	}
}
