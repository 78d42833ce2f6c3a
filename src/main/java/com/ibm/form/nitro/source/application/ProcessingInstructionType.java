/*
 * Binds an element that carries an instruction text and a tabbable flag. The instruction is the
 * only field with a setter, so callers can replace it after unmarshalling.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A rich text paragraph element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcessingInstructionType extends BaseUIType {
	@XmlElement(name = "instruction")
	protected String instruction;
	@XmlElement(name = "tabbable")
	protected Boolean tabbable;

	public String getInstruction() {
		return instruction;
	}

	public void setInstruction(String value) {
		this.instruction = value;
	}

	/**
	 * A null flag, from an absent tabbable element, reads as false.
	 */
	public boolean isTabbable() {
		return tabbable == null ? false : tabbable;
	}
}
