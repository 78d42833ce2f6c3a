/*
 * Binds an image element: the image file reference and alternative text as strings, a tabbable
 * flag, and width and height as BigInteger sizes. Sizes are returned as bound, null when absent,
 * and no unit is applied to them here.
 */
package com.ibm.form.nitro.source.application;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An image element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageType extends BaseUIType {
	@XmlElement(name = "imageFile")
	protected String imageFile;
	@XmlElement(name = "alternativeText")
	protected String alternativeText;
	@XmlElement(name = "tabbable")
	protected Boolean tabbable;
	@XmlElement(name = "width")
	protected BigInteger width;
	@XmlElement(name = "height")
	protected BigInteger height;

	public String getImageFile() {
		return imageFile;
	}

	public String getAlternativeText() {
		return alternativeText;
	}

	/**
	 * An absent tabbable reads as false, the same rule HtmlAreaType uses.
	 */
	public boolean isTabbable() {
		return tabbable == null ? false : tabbable;
	}

	public BigInteger getWidth() {
		return width;
	}

	public BigInteger getHeight() {
		return height;
	}
}
