/*
 * Button element on a page, binding its caption, an optional service link, state images, size and
 * navigation from the document.
 */
package com.ibm.form.nitro.source.application;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A button element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ButtonType extends BaseUIType {
	@XmlAttribute(name = "caption")
	protected String caption;
	/**
	 * Boxed so it can be absent; isUseService reads absent as false, while serviceId is kept
	 * whether or not the flag is set.
	 */
	@XmlAttribute(name = "useService")
	protected Boolean useService;
	@XmlAttribute(name = "serviceId")
	protected String serviceId;
	/**
	 * The four image names are text child elements, one per button state, and each is null when
	 * absent.
	 */
	@XmlElement(name = "imageFile")
	protected String imageFile;
	@XmlElement(name = "clickImageFile")
	protected String clickImageFile;
	@XmlElement(name = "mouseOverImageFile")
	protected String mouseOverImageFile;
	@XmlElement(name = "disabledImageFile")
	protected String disabledImageFile;
	/**
	 * Width and height are integer child elements bound to BigInteger, so any size fits without
	 * overflow.
	 */
	@XmlElement(name = "width")
	protected BigInteger width;
	@XmlElement(name = "height")
	protected BigInteger height;
	/**
	 * Null when the button has no navigation element.
	 */
	@XmlElement(name = "navigation")
	protected NavigationType navigation;

	public String getCaption() {
		return caption;
	}

	public boolean isUseService() {
		return useService == null ? false : useService;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getImageFile() {
		return imageFile;
	}

	public String getClickImageFile() {
		return clickImageFile;
	}

	public String getMouseOverImageFile() {
		return mouseOverImageFile;
	}

	public String getDisabledImageFile() {
		return disabledImageFile;
	}

	public BigInteger getWidth() {
		return width;
	}

	public BigInteger getHeight() {
		return height;
	}

	public NavigationType getNavigation() {
		return navigation;
	}
}
