/*
 * Binding element that names a type, a ui element and a service by attribute, with an optional
 * list of field pairs under a bindingFields wrapper.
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
 * Binds a type to a form or app page and to a service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BindingType extends ExtensibleType {
	/**
	 * The three references are held as text and are not looked up here.
	 */
	@XmlAttribute(name = "type")
	protected String type;
	@XmlAttribute(name = "uiElement")
	protected String uiElement;
	@XmlAttribute(name = "service")
	protected String service;
	@XmlElement(name = "bindingFields")
	protected BindingType.BindingFields bindingFields;

	public String getType() {
		return type;
	}

	public String getUiElement() {
		return uiElement;
	}

	public String getService() {
		return service;
	}

	/**
	 * Null when there is no bindingFields element. The list getter inside never returns null, so a
	 * caller walking the pairs checks only this first step.
	 */
	public BindingType.BindingFields getBindingFields() {
		return bindingFields;
	}

	/**
	 * Anonymous wrapper type around the repeated bindingField elements.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class BindingFields extends ExtensibleType {
		@XmlElement(name = "bindingField")
		protected List<BindingFieldType> bindingField;

		public List<BindingFieldType> getBindingField() {
			if (bindingField == null) {
				bindingField = new ArrayList<BindingFieldType>();
			}
			return bindingField;
		}
	}
}
