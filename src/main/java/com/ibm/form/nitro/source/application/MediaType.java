/*
 * Binds a media element: the file reference, file type and options as strings, plus width and
 * height as BigInteger. Every getter returns the bound value unchanged, so absent elements give
 * null. mediaOptions is not split into separate options here.
 */
package com.ibm.form.nitro.source.application;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A media element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MediaType extends BaseUIType {
	@XmlElement(name = "mediaFile")
	protected String mediaFile;
	@XmlElement(name = "mediaFileType")
	protected String mediaFileType;
	@XmlElement(name = "mediaOptions")
	protected String mediaOptions;
	@XmlElement(name = "width")
	protected BigInteger width;
	@XmlElement(name = "height")
	protected BigInteger height;

	public String getMediaFile() {
		return mediaFile;
	}

	public String getMediaFileType() {
		return mediaFileType;
	}

	public String getMediaOptions() {
		return mediaOptions;
	}

	public BigInteger getWidth() {
		return width;
	}

	public BigInteger getHeight() {
		return height;
	}
}
