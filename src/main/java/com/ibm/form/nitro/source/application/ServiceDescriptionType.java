/*
 * Binds a service description: a uid attribute and a content element, both read and written as
 * plain strings through getters and setters. Nothing here decodes the content further. The XML
 * parser has already resolved character entities, so the string holds the decoded text.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A service description; its content is entity-encoded XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceDescriptionType extends ExtensibleType {
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlElement(name = "content")
	protected String content;

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String value) {
		this.content = value;
	}
}
