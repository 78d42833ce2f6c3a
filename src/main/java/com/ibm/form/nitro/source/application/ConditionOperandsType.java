/*
 * Operand list of a condition: repeated text operand elements kept in document order.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The operands of a condition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConditionOperandsType extends ExtensibleType {
	@XmlElement(name = "operand")
	protected List<String> operand;

	/**
	 * Never returns null; with no operand elements, the first call stores an empty list that later
	 * additions go into.
	 */
	public List<String> getOperand() {
		if (operand == null) {
			operand = new ArrayList<String>();
		}
		return operand;
	}
}
