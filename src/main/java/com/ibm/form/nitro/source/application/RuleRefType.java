/*
 * Binds a reference that applies a named rule to a target. It has an optional negate flag and the
 * values to use when the result is true or when it is false. The rule attribute is kept as plain
 * text; nothing here looks the rule up.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Applies a rule to a target.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleRefType extends ExtensibleType {
	@XmlAttribute(name = "rule")
	protected String rule;
	@XmlAttribute(name = "target")
	protected String target;
	@XmlAttribute(name = "negate")
	protected Boolean negate;
	@XmlAttribute(name = "trueValue")
	protected String trueValue;
	@XmlAttribute(name = "falseValue")
	protected String falseValue;

	public String getRule() {
		return rule;
	}

	public String getTarget() {
		return target;
	}

	/**
	 * An absent negate reads as false, so the rule's result is used as it is.
	 */
	public boolean isNegate() {
		return negate == null ? false : negate;
	}

	public String getTrueValue() {
		return trueValue;
	}

	public String getFalseValue() {
		return falseValue;
	}
}
