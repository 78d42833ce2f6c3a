/*
 * Binds a page navigator: a style attribute resolved on read, and back and next labels. Each
 * button has a normal image plus disabled, click and mouse-over image variants, and the navigator
 * has a width and height. Apart from getStyle, every getter returns the bound value unchanged,
 * null when its element is absent.
 */
package com.ibm.form.nitro.source.application;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A page navigator element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NavigatorType extends BaseUIType {
	/**
	 * Kept as raw text, so an unrecognised style is written back as read; only getStyle interprets
	 * it.
	 */
	@XmlAttribute(name = "style")
	protected String style;
	@XmlElement(name = "backLabel")
	protected String backLabel;
	@XmlElement(name = "nextLabel")
	protected String nextLabel;
	@XmlElement(name = "backImageFile")
	protected String backImageFile;
	@XmlElement(name = "nextImageFile")
	protected String nextImageFile;
	@XmlElement(name = "backDisabledImageFile")
	protected String backDisabledImageFile;
	@XmlElement(name = "backClickImageFile")
	protected String backClickImageFile;
	@XmlElement(name = "backMouseOverImageFile")
	protected String backMouseOverImageFile;
	@XmlElement(name = "nextDisabledImageFile")
	protected String nextDisabledImageFile;
	@XmlElement(name = "nextClickImageFile")
	protected String nextClickImageFile;
	@XmlElement(name = "nextMouseOverImageFile")
	protected String nextMouseOverImageFile;
	/**
	 * Width and height are BigInteger, so large values cannot overflow an int; no unit or range is
	 * applied here.
	 */
	@XmlElement(name = "width")
	protected BigInteger width;
	@XmlElement(name = "height")
	protected BigInteger height;

	public NavigatorStyleType getStyle() {
		// IN_PLACE is the only constant, so this returns IN_PLACE whatever style holds, e.g.
		// "in-place", "floating" or null.
		final NavigatorStyleType value = NavigatorStyleType.fromValue(style);
		return value == null ? NavigatorStyleType.IN_PLACE : value;
	}

	public String getBackLabel() {
		return backLabel;
	}

	public String getNextLabel() {
		return nextLabel;
	}

	public String getBackImageFile() {
		return backImageFile;
	}

	public String getNextImageFile() {
		return nextImageFile;
	}

	public String getBackDisabledImageFile() {
		return backDisabledImageFile;
	}

	public String getBackClickImageFile() {
		return backClickImageFile;
	}

	public String getBackMouseOverImageFile() {
		return backMouseOverImageFile;
	}

	public String getNextDisabledImageFile() {
		return nextDisabledImageFile;
	}

	public String getNextClickImageFile() {
		return nextClickImageFile;
	}

	public String getNextMouseOverImageFile() {
		return nextMouseOverImageFile;
	}

	public BigInteger getWidth() {
		return width;
	}

	public BigInteger getHeight() {
		return height;
	}
}
