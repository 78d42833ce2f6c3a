/*
 * Shared base for the fields declared in a type, binding name, uid, two flags and labels from the
 * field element.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * What every field of a type has.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "uid")
	protected String uid;
	/**
	 * Required and unique are boxed, so an absent attribute stays null in the model and is left
	 * out again on writing; the getters below turn null into false.
	 */
	@XmlAttribute(name = "required")
	protected Boolean required;
	@XmlAttribute(name = "unique")
	protected Boolean unique;
	@XmlAttribute(name = "dataLabel")
	protected String dataLabel;
	@XmlAttribute(name = "customAttribute")
	protected String customAttribute;
	@XmlElement(name = "label")
	protected String label;

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	/**
	 * With no required attribute this reads false, so a field element that carries only name and
	 * uid reads as not required.
	 */
	public boolean isRequired() {
		return required == null ? false : required;
	}

	public boolean isUnique() {
		return unique == null ? false : unique;
	}

	public String getDataLabel() {
		return dataLabel;
	}

	public String getCustomAttribute() {
		return customAttribute;
	}

	public String getLabel() {
		return label;
	}
}
