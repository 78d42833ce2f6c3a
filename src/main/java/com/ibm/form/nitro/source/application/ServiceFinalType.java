/*
 * Binds the final stage of a service workflow. Unlike an ordinary stage it has only id and uid
 * attributes, with no actions or reminders. Both getters return null when absent.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The final stage of a service workflow.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceFinalType extends ExtensibleType {
	@XmlAttribute(name = "id")
	protected String id;
	@XmlAttribute(name = "uid")
	protected String uid;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}
}
