/*
 * Binds an action reference that holds only a name attribute. The name is not resolved here, and
 * getName returns null when it is absent.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A reference to a service action by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceActionType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;

	public String getName() {
		return name;
	}
}
