/*
 * JAXB binding of an action element: a name attribute and an optional steps wrapper that holds the
 * list of steps.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A service action: its steps.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlElement(name = "steps")
	protected ActionType.Steps steps;

	public String getName() {
		return name;
	}

	/**
	 * Null when the source has no steps element.
	 */
	public ActionType.Steps getSteps() {
		return steps;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Steps extends ExtensibleType {
		@XmlElement(name = "step")
		protected List<StepType> step;

		/**
		 * The list is created on first access and the same live list is returned each time, so
		 * steps are added through it; there is no setter.
		 */
		public List<StepType> getStep() {
			if (step == null) {
				step = new ArrayList<StepType>();
			}
			return step;
		}
	}
}
