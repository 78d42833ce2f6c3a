/*
 * Binds a stage action button with its name and an action attribute kept as raw text.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * An action button of a form stage.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FormActionType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "action")
	protected String action;

	public String getName() {
		return name;
	}

	/**
	 * Resolved through WorkflowActionType.fromValue on every call, with no default applied here.
	 */
	public WorkflowActionType getAction() {
		return WorkflowActionType.fromValue(action);
	}
}
