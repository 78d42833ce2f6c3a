/*
 * Binds a link element with an alias text and a navigation child. Both are read straight from the
 * fields JAXB fills and are null when their element is absent.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A link element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StaticWebLinkType extends BaseUIType {
	@XmlElement(name = "alias")
	protected String alias;
	@XmlElement(name = "navigation")
	protected NavigationType navigation;

	public String getAlias() {
		return alias;
	}

	public NavigationType getNavigation() {
		return navigation;
	}
}
