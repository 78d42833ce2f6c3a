/*
 * Binds a workflow stage: id and uid attributes, its stage actions in document order, and an
 * optional reminders child. Each action holds branches that name target stages, so stages refer to
 * each other only through those target strings.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A workflow stage of a service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceStateType extends ExtensibleType {
	@XmlAttribute(name = "id")
	protected String id;
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlElement(name = "stateAction")
	protected List<ServiceStateActionType> stateAction;
	@XmlElement(name = "reminders")
	protected RemindersType reminders;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * Created on first call and never null; items added go into the bound list. getReminders, by
	 * contrast, returns null when the element is absent.
	 */
	public List<ServiceStateActionType> getStateAction() {
		if (stateAction == null) {
			stateAction = new ArrayList<ServiceStateActionType>();
		}
		return stateAction;
	}

	public RemindersType getReminders() {
		return reminders;
	}
}
