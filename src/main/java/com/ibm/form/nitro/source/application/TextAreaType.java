/*
 * Binds a text area element. Length and placeholder are passed through as stored text, while the
 * rows attribute is parsed on each call.
 */
package com.ibm.form.nitro.source.application;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A text area element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TextAreaType extends BaseUIType {
	@XmlAttribute(name = "length")
	protected String length;
	@XmlAttribute(name = "rows")
	protected String rows;
	@XmlAttribute(name = "placeHolder")
	protected String placeHolder;

	public String getLength() {
		return length;
	}

	/**
	 * @return the number, or null when the attribute is absent or not a number
	 */
	public BigInteger getRows() {
		// Unlike TableType, there is no default: " 3 " gives 3, while "three" or a missing
		// attribute gives null, so callers must check.
		if (rows != null) {
			try {
				return new BigInteger(rows.trim());
			} catch (NumberFormatException ex) {
				// not a number
			}
		}
		return null;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}
}
