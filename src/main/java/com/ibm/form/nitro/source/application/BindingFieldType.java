/*
 * One pair of names in a binding, linking a ui field to a type field; BindingType collects these
 * under its bindingFields element.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Binds a form field to a type field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BindingFieldType extends ExtensibleType {
	/**
	 * Both names are plain text and null when absent; this class does not check that they name
	 * anything.
	 */
	@XmlAttribute(name = "uiField")
	protected String uiField;
	@XmlAttribute(name = "typeField")
	protected String typeField;

	public String getUiField() {
		return uiField;
	}

	public String getTypeField() {
		return typeField;
	}
}
