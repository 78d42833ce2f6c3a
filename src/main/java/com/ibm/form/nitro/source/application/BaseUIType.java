/*
 * Shared base for the elements placed on a page, binding identity and styling attributes, several
 * text children and the states element.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * What every element of a page has. The generator also reads these by reflection.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BaseUIType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlAttribute(name = "customAttribute")
	protected String customAttribute;
	@XmlAttribute(name = "customCssClasses")
	protected String customCssClasses;
	/**
	 * These four are child elements carrying text, not attributes.
	 */
	@XmlElement(name = "label")
	protected String label;
	@XmlElement(name = "hint")
	protected String hint;
	@XmlElement(name = "description")
	protected String description;
	@XmlElement(name = "labelledBy")
	protected String labelledBy;
	/**
	 * Has no getter in this class, so it is reached only through the protected field.
	 */
	@XmlElement(name = "states")
	protected FormStatesType states;

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public String getCustomAttribute() {
		return customAttribute;
	}

	public String getCustomCssClasses() {
		return customCssClasses;
	}

	public String getLabel() {
		return label;
	}

	public String getHint() {
		return hint;
	}

	/**
	 * Returns null when absent, unlike ApplicationType.getDescription, which gives empty text.
	 */
	public String getDescription() {
		return description;
	}

	public String getLabelledBy() {
		return labelledBy;
	}
}
