/*
 * Shared base for the pages of forms and app pages, binding identity, sizing, styling and layout
 * from the page element.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * What pages of forms and app pages have.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class BasePageType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "uid")
	protected String uid;
	/**
	 * Width limits stay raw text; nothing here parses a number or a unit, so callers get exactly
	 * what the document holds.
	 */
	@XmlAttribute(name = "width")
	protected String width;
	@XmlAttribute(name = "minWidth")
	protected String minWidth;
	@XmlAttribute(name = "maxWidth")
	protected String maxWidth;
	@XmlAttribute(name = "customCssClasses")
	protected String customCssClasses;
	/**
	 * Label and ariaRole are child elements with text, not attributes.
	 */
	@XmlElement(name = "label")
	protected String label;
	@XmlElement(name = "ariaRole")
	protected String ariaRole;
	/**
	 * Null when the page has no gridLayout element.
	 */
	@XmlElement(name = "gridLayout")
	protected GridLayoutType gridLayout;

	/**
	 * Only getters: values come from unmarshalling, or from subclasses, which can reach the
	 * protected fields.
	 */
	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public String getWidth() {
		return width;
	}

	public String getMinWidth() {
		return minWidth;
	}

	public String getMaxWidth() {
		return maxWidth;
	}

	public String getCustomCssClasses() {
		return customCssClasses;
	}

	public String getLabel() {
		return label;
	}

	public String getAriaRole() {
		return ariaRole;
	}

	public GridLayoutType getGridLayout() {
		return gridLayout;
	}
}
