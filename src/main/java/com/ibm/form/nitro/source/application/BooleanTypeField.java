/*
 * Boolean field of a type, adding an optional default value.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A boolean field of a type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BooleanTypeField extends BaseType {
	@XmlAttribute(name = "defaultValue")
	protected Boolean defaultValue;

	/**
	 * Returns null when no defaultValue is given, unlike isRequired in the base class, which maps
	 * an absent value to false.
	 */
	public Boolean isDefaultValue() {
		return defaultValue;
	}
}
