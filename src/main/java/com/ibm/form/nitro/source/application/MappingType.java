/*
 * Binds a mapping node with source and target attributes and nested child mappings, forming a tree
 * of any depth. Source and target have setters, and getMapping returns a lazily created live list.
 * Together these let code build or rewrite a mapping tree that is then marshalled.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A mapping from a source to a target, with nested mappings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingType extends ExtensibleType {
	@XmlAttribute(name = "source")
	protected String source;
	@XmlAttribute(name = "target")
	protected String target;
	@XmlElement(name = "mapping")
	protected List<MappingType> mapping;

	public String getSource() {
		return source;
	}

	public void setSource(String value) {
		this.source = value;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String value) {
		this.target = value;
	}

	public List<MappingType> getMapping() {
		if (mapping == null) {
			mapping = new ArrayList<MappingType>();
		}
		return mapping;
	}
}
