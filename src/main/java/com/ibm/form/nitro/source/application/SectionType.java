/*
 * Binds a section: display flags, two small-width settings kept as raw text, and its own grid
 * layout child. The flag getters turn absent attributes into defaults, and those defaults differ
 * from flag to flag.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A section element with its own grid.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SectionType extends BaseUIType {
	@XmlAttribute(name = "collapsable")
	protected Boolean collapsable;
	@XmlAttribute(name = "showTitleBar")
	protected Boolean showTitleBar;
	@XmlAttribute(name = "expanded")
	protected Boolean expanded;
	@XmlAttribute(name = "background")
	protected Boolean background;
	@XmlAttribute(name = "border")
	protected Boolean border;
	@XmlAttribute(name = "smallWidthMode")
	protected String smallWidthMode;
	@XmlAttribute(name = "smallWidthSize")
	protected String smallWidthSize;
	@XmlElement(name = "gridLayout")
	protected GridLayoutType gridLayout;

	/**
	 * collapsable, showTitleBar and expanded default to true when absent. So a section with none
	 * of these attributes is collapsable, shows its title bar and is expanded.
	 */
	public boolean isCollapsable() {
		return collapsable == null ? true : collapsable;
	}

	public boolean isShowTitleBar() {
		return showTitleBar == null ? true : showTitleBar;
	}

	public boolean isExpanded() {
		return expanded == null ? true : expanded;
	}

	/**
	 * background and border default to false, the reverse of the three flags above, so both are
	 * off unless set.
	 */
	public boolean isBackground() {
		return background == null ? false : background;
	}

	public boolean isBorder() {
		return border == null ? false : border;
	}

	public String getSmallWidthMode() {
		return smallWidthMode;
	}

	public String getSmallWidthSize() {
		return smallWidthSize;
	}

	/**
	 * Null when the section has no gridLayout child.
	 */
	public GridLayoutType getGridLayout() {
		return gridLayout;
	}
}
