/*
 * Binds a grid column whose width attribute is returned exactly as written, with no unit parsing
 * or default; an absent width gives null.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A column of a grid.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GridColumnType extends ExtensibleType {
	@XmlAttribute(name = "width")
	protected String width;

	public String getWidth() {
		return width;
	}
}
