/*
 * Binds a navigation target whose text content is the value, with openInNewTab and
 * suppressLeaveWarning attributes as flags. It does not extend ExtensibleType, so only unknown
 * attributes are kept, not unknown child elements.
 */
package com.ibm.form.nitro.source.application;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * Where a button or link leads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class NavigationType {
	/**
	 * Any attribute other than the two bound ones is stored here, so it survives a read and write.
	 */
	@XmlAnyAttribute
	protected Map<QName, String> otherAttributes;

	@XmlValue
	protected String value;
	@XmlAttribute(name = "openInNewTab")
	protected Boolean openInNewTab;
	@XmlAttribute(name = "suppressLeaveWarning")
	protected Boolean suppressLeaveWarning;

	public String getValue() {
		return value;
	}

	/**
	 * An absent attribute reads as false; the same holds for suppressLeaveWarning.
	 */
	public boolean isOpenInNewTab() {
		return openInNewTab == null ? false : openInNewTab;
	}

	public boolean isSuppressLeaveWarning() {
		return suppressLeaveWarning == null ? false : suppressLeaveWarning;
	}
}
