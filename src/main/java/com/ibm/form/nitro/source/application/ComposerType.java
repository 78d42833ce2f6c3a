/*
 * Composer element under the compose section, identified only by its id attribute, which is null
 * when absent.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A composer of the application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ComposerType extends ExtensibleType {
	@XmlAttribute(name = "id")
	protected String id;

	public String getId() {
		return id;
	}
}
