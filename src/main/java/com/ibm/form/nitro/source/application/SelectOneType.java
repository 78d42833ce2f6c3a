/*
 * Binds a single choice element with one extra attribute, direction, stored unparsed. Its getter
 * returns null if the attribute is missing.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A single choice element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectOneType extends BaseUIType {
	@XmlAttribute(name = "direction")
	protected String direction;

	public String getDirection() {
		return direction;
	}
}
