/*
 * Binds a service: name, uid, schema and key attributes, a label element, and two wrappers for its
 * workflow states and actions. uid and schema have setters, so callers can change them after
 * reading. The States wrapper holds the ordinary stages in document order plus one final stage
 * under the XML name final. Since final is a Java keyword, that field is called _final. Both
 * wrappers create their lists on demand.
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
 * A service: the table that stores a type, and its workflow.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlAttribute(name = "schema")
	protected String schema;
	@XmlAttribute(name = "key")
	protected String key;
	@XmlElement(name = "label")
	protected String label;
	@XmlElement(name = "states")
	protected ServiceType.States states;
	@XmlElement(name = "actions")
	protected ServiceType.Actions actions;

	public String getName() {
		return name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String value) {
		this.uid = value;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String value) {
		this.schema = value;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public ServiceType.States getStates() {
		return states;
	}

	public ServiceType.Actions getActions() {
		return actions;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class States extends ExtensibleType {
		/**
		 * An absent using attribute reads as false through isUsing.
		 */
		@XmlAttribute(name = "using")
		protected Boolean using;
		@XmlElement(name = "state")
		protected List<ServiceStateType> state;
		/**
		 * Null when the states element has no final child. Only one final stage is held.
		 */
		@XmlElement(name = "final")
		protected ServiceFinalType _final;

		public boolean isUsing() {
			return using == null ? false : using;
		}

		/**
		 * Never null; the list is created on first call.
		 */
		public List<ServiceStateType> getState() {
			if (state == null) {
				state = new ArrayList<ServiceStateType>();
			}
			return state;
		}

		public ServiceFinalType getFinal() {
			return _final;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Actions extends ExtensibleType {
		@XmlElement(name = "action")
		protected List<ActionType> action;

		/**
		 * Created on first call like the state list, so callers can add actions without a null
		 * check.
		 */
		public List<ActionType> getAction() {
			if (action == null) {
				action = new ArrayList<ActionType>();
			}
			return action;
		}
	}
}
