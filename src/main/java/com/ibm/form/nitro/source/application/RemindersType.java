/*
 * Binds a stage's reminder settings: an enabled flag, time of day, time zone and working days as
 * raw attribute text, plus optional due date, due content and past-due content children. Past-due
 * content extends due content, so it holds the same mail fields plus its own enabled flag. All
 * getters read the fields JAXB fills and return null for missing parts.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The reminders of a stage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RemindersType extends ExtensibleType {
	@XmlAttribute(name = "enabled")
	protected Boolean enabled;
	@XmlAttribute(name = "timeOfDay")
	protected String timeOfDay;
	@XmlAttribute(name = "timeZone")
	protected String timeZone;
	@XmlAttribute(name = "workingDays")
	protected String workingDays;
	@XmlElement(name = "dueDate")
	protected RemindersDueDateType dueDate;
	@XmlElement(name = "dueContent")
	protected RemindersDueContentType dueContent;
	@XmlElement(name = "pastDueContent")
	protected RemindersPastDueContentType pastDueContent;

	/**
	 * Null reads as false, so reminders stay off when the attribute is absent. The past-due
	 * content keeps its own separate flag.
	 */
	public boolean isEnabled() {
		return enabled == null ? false : enabled;
	}

	public String getTimeOfDay() {
		return timeOfDay;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public String getWorkingDays() {
		return workingDays;
	}

	public RemindersDueDateType getDueDate() {
		return dueDate;
	}

	public RemindersDueContentType getDueContent() {
		return dueContent;
	}

	public RemindersPastDueContentType getPastDueContent() {
		return pastDueContent;
	}
}
