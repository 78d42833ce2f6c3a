/*
 * Binds a data type: its name, uid, origUid and oneItemPerUser attributes, and the fields element
 * that holds its field list. Only uid has a setter, so callers can reassign the identifier while
 * every other value stays as read.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A data type: its fields are stored by the service bound to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypeType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlAttribute(name = "origUid")
	protected String origUid;
	@XmlAttribute(name = "oneItemPerUser")
	protected String oneItemPerUser;
	@XmlElement(name = "fields")
	protected TypeField fields;

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

	public String getOrigUid() {
		return origUid;
	}

	/**
	 * Kept and returned as unparsed text, not as a Boolean.
	 */
	public String getOneItemPerUser() {
		return oneItemPerUser;
	}

	/**
	 * Null when the type has no fields element.
	 */
	public TypeField getFields() {
		return fields;
	}
}
