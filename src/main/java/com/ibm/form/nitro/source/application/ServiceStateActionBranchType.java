/*
 * Binds one branch of a stage action: its name, the target stage it moves to, and an optional
 * actions child listing what it runs. target is raw text and is not resolved to a stage here.
 * getActions returns null when the branch runs no actions.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A branch of a stage action: the stage it goes to and the actions it runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceStateActionBranchType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "target")
	protected String target;
	@XmlElement(name = "actions")
	protected ServiceActionsType actions;

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public ServiceActionsType getActions() {
		return actions;
	}
}
