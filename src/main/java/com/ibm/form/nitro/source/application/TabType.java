/*
 * Binds one tab of a folder: name and title come from attributes, and its gridLayout element holds
 * the layout of the content shown in that tab.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A tab of a tab folder with its own grid.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TabType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "title")
	protected String title;
	@XmlElement(name = "gridLayout")
	protected GridLayoutType gridLayout;

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Null when the tab has no gridLayout element.
	 */
	public GridLayoutType getGridLayout() {
		return gridLayout;
	}
}
