/*
 * Binds an application file: name and type come from attributes, uid and url from child elements.
 * Only uid has a setter, so code can reassign the identifier while every other value stays as
 * read.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A file of the application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FileType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "type")
	protected String type;
	@XmlElement(name = "uid")
	protected String uid;
	@XmlElement(name = "url")
	protected String url;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

	public String getUrl() {
		return url;
	}
}
