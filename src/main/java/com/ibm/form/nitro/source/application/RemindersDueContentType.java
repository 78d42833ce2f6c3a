/*
 * Binds the to, subject and body child elements of a reminder mail as plain strings, read straight
 * from the fields JAXB fills. Each getter returns null when its element is absent. The past-due
 * content extends this type and adds an enabled flag.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The mail sent when a stage is due.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RemindersDueContentType extends ExtensibleType {
	@XmlElement(name = "to")
	protected String to;
	@XmlElement(name = "subject")
	protected String subject;
	@XmlElement(name = "body")
	protected String body;

	public String getTo() {
		return to;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}
}
