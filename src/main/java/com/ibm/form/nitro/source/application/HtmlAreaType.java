/*
 * Binds an HTML element: htmlContent and mode child elements as raw strings, plus a tabbable flag.
 * Content is returned exactly as read.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An HTML element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class HtmlAreaType extends BaseUIType {
	@XmlElement(name = "htmlContent")
	protected String htmlContent;
	@XmlElement(name = "mode")
	protected String mode;
	@XmlElement(name = "tabbable")
	protected Boolean tabbable;

	public String getHtmlContent() {
		return htmlContent;
	}

	public String getMode() {
		return mode;
	}

	public boolean isTabbable() {
		// An absent tabbable element reads as false.
		return tabbable == null ? false : tabbable;
	}
}
