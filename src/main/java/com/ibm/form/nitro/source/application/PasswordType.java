/*
 * Binds a password element: a length attribute kept as raw text, a confirmation title and an
 * optional flag. JAXB fills the fields directly, so the getters only read them.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A password element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PasswordType extends BaseUIType {
	@XmlAttribute(name = "length")
	protected String length;
	@XmlElement(name = "confirmationTitle")
	protected String confirmationTitle;
	@XmlElement(name = "useConfirmPasswordProperty")
	protected Boolean useConfirmPasswordProperty;

	public String getLength() {
		return length;
	}

	public String getConfirmationTitle() {
		return confirmationTitle;
	}

	/**
	 * An absent element leaves the field null, and null reads as false here.
	 */
	public boolean isUseConfirmPasswordProperty() {
		return useConfirmPasswordProperty == null ? false : useConfirmPasswordProperty;
	}
}
