/*
 * Binds a page element. On top of its inherited content it adds an optional states child, which
 * the getter returns as-is, or null when absent.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A page of a form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PageType extends BasePageType {
	@XmlElement(name = "states")
	protected FormStatesType states;

	public FormStatesType getStates() {
		return states;
	}
}
