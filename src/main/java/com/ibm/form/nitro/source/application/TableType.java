/*
 * Binds a table element that names the form whose items it lists. Attributes are kept as raw
 * strings, and the getters apply defaults: rows falls back to 5 and wrapHeaders to false. The two
 * styles fall back to BUTTONS_BELOW and ICON_ONLY when the stored text matches no constant.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A table element that lists the items of an inner form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TableType extends BaseUIType {
	@XmlAttribute(name = "form")
	protected String form;
	/**
	 * Kept as text so that a value which is not a number does not fail the read; getRows parses it
	 * on each call.
	 */
	@XmlAttribute(name = "rows")
	protected String rows;
	@XmlAttribute(name = "wrapHeaders")
	protected Boolean wrapHeaders;
	@XmlAttribute(name = "tableStyle")
	protected String tableStyle;
	@XmlAttribute(name = "buttonsStyle")
	protected String buttonsStyle;
	@XmlElement(name = "addButtonLabel")
	protected String addButtonLabel;
	@XmlElement(name = "editButtonLabel")
	protected String editButtonLabel;
	@XmlElement(name = "removeButtonLabel")
	protected String removeButtonLabel;

	public String getForm() {
		return form;
	}

	/**
	 * @return the number, or 5 when the attribute is absent or not a number
	 */
	public Integer getRows() {
		if (rows != null) {
			try {
				// Trimmed first, so " 10 " gives 10. "ten" throws and falls through to the default
				// of 5, as does a missing attribute.
				return Integer.valueOf(rows.trim());
			} catch (NumberFormatException ex) {
				// not a number
			}
		}
		return 5;
	}

	public boolean isWrapHeaders() {
		// An absent attribute leaves the field null, which reads as false.
		return wrapHeaders == null ? false : wrapHeaders;
	}

	public TableStyleType getTableStyle() {
		// Null or unknown text, such as "buttonsAbove", gives null from fromValue, so the default
		// below applies.
		final TableStyleType value = TableStyleType.fromValue(tableStyle);
		return value == null ? TableStyleType.BUTTONS_BELOW : value;
	}

	public ButtonsStyleType getButtonsStyle() {
		final ButtonsStyleType value = ButtonsStyleType.fromValue(buttonsStyle);
		return value == null ? ButtonsStyleType.ICON_ONLY : value;
	}

	public String getAddButtonLabel() {
		return addButtonLabel;
	}

	public String getEditButtonLabel() {
		return editButtonLabel;
	}

	public String getRemoveButtonLabel() {
		return removeButtonLabel;
	}
}
