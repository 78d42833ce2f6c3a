/*
 * Currency input element on a page, adding length, currency code, tax value and placeholder
 * attributes.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A currency element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CurrencyType extends BaseUIType {
	/**
	 * All four are held as text and none is parsed here, unlike the min and max of
	 * CurrencyTypeField.
	 */
	@XmlAttribute(name = "length")
	protected String length;
	@XmlAttribute(name = "currencyCode")
	protected String currencyCode;
	@XmlAttribute(name = "taxValue")
	protected String taxValue;
	@XmlAttribute(name = "placeHolder")
	protected String placeHolder;

	public String getLength() {
		return length;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public String getTaxValue() {
		return taxValue;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}
}
