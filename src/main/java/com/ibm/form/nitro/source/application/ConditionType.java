/*
 * One condition, naming a source and an operator by attribute, with an optional negate flag and an
 * operands child; every field here has a setter.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A condition on a source field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConditionType extends ExtensibleType {
	@XmlAttribute(name = "source")
	protected String source;
	/**
	 * The operator stays text here; nothing in this class checks it.
	 */
	@XmlAttribute(name = "operator")
	protected String operator;
	@XmlAttribute(name = "negate")
	protected Boolean negate;
	@XmlElement(name = "operands")
	protected ConditionOperandsType operands;

	public String getSource() {
		return source;
	}

	public void setSource(String value) {
		this.source = value;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String value) {
		this.operator = value;
	}

	/**
	 * An absent negate reads false, so passing null to setNegate drops the attribute and the
	 * condition reads as not negated.
	 */
	public boolean isNegate() {
		return negate == null ? false : negate;
	}

	public void setNegate(Boolean value) {
		this.negate = value;
	}

	/**
	 * Null when the condition has no operands element.
	 */
	public ConditionOperandsType getOperands() {
		return operands;
	}

	public void setOperands(ConditionOperandsType value) {
		this.operands = value;
	}
}
