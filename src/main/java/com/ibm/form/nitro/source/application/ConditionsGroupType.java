/*
 * Node of a condition tree: a group joins its conditions and nested groups with one operator.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * Conditions and groups joined by an operator.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConditionsGroupType extends ExtensibleType {
	@XmlAttribute(name = "operator")
	protected String operator;
	/**
	 * Conditions and groups share one list in document order. Each entry is a ConditionType or a
	 * ConditionsGroupType, chosen by element name, so callers test with instanceof and recurse
	 * into groups.
	 */
	@XmlElements({
		@XmlElement(name = "condition", type = ConditionType.class),
		@XmlElement(name = "group", type = ConditionsGroupType.class)
	})
	protected List<Object> conditionOrGroup;

	/**
	 * Converts the stored text on every call; the field itself keeps the text as read.
	 */
	public GroupOperatorType getOperator() {
		return GroupOperatorType.fromValue(operator);
	}

	public List<Object> getConditionOrGroup() {
		if (conditionOrGroup == null) {
			conditionOrGroup = new ArrayList<Object>();
		}
		return conditionOrGroup;
	}
}
