/*
 * Binds a rule definition: the form and rulename attributes name it, and a single group child
 * holds its conditions. All three getters read fields filled by unmarshalling and return null when
 * absent. Nothing here evaluates the conditions.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A rule: a group of conditions on a form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleDefType extends ExtensibleType {
	@XmlAttribute(name = "form")
	protected String form;
	@XmlAttribute(name = "rulename")
	protected String rulename;
	@XmlElement(name = "group")
	protected ConditionsGroupType group;

	public String getForm() {
		return form;
	}

	public String getRulename() {
		return rulename;
	}

	public ConditionsGroupType getGroup() {
		return group;
	}
}
