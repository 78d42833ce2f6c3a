/*
 * Binds one workflow stage of a form: id, uid and name attributes plus an optional actions wrapper
 * listing FormActionType buttons. FormModelUtils keys stages by uid and falls back to id, so both
 * serve to identify a stage.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A workflow stage of a form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FormStateType extends ExtensibleType {
	@XmlAttribute(name = "id")
	protected String id;
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlAttribute(name = "name")
	protected String name;
	/**
	 * Null when the XML has no actions element, so callers must check it before calling getAction.
	 */
	@XmlElement(name = "actions")
	protected FormStateType.Actions actions;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public FormStateType.Actions getActions() {
		return actions;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Actions extends ExtensibleType {
		@XmlElement(name = "action")
		protected List<FormActionType> action;

		public List<FormActionType> getAction() {
			// Created lazily so the returned list is never null. It is the same live list that
			// JAXB fills and marshals, so additions persist.
			if (action == null) {
				action = new ArrayList<FormActionType>();
			}
			return action;
		}
	}
}
