/*
 * Binds one step of an action: name, trigger and title attributes, and a parameters wrapper whose
 * list holds named parameter values. Here the trigger stays raw text, unlike the converted trigger
 * of a service mapping. Each parameter keeps its name attribute and its text content. Any other
 * attributes on a parameter are collected, not dropped.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * A step of an action.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StepType extends ExtensibleType {
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "trigger")
	protected String trigger;
	@XmlAttribute(name = "title")
	protected String title;
	@XmlElement(name = "parameters")
	protected StepType.Parameters parameters;

	public String getName() {
		return name;
	}

	public String getTrigger() {
		return trigger;
	}

	public String getTitle() {
		return title;
	}

	public StepType.Parameters getParameters() {
		return parameters;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Parameters extends ExtensibleType {
		@XmlElement(name = "parameter")
		protected List<StepType.Parameters.Parameter> parameter;

		/**
		 * Created on first call, so it is never null.
		 */
		public List<StepType.Parameters.Parameter> getParameter() {
			if (parameter == null) {
				parameter = new ArrayList<StepType.Parameters.Parameter>();
			}
			return parameter;
		}

		/**
		 * Parameter is the only type in this file with setters, so callers can build or edit
		 * parameters in code.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class Parameter {
			/**
			 * JAXB puts every attribute other than name into this map, keyed by qualified name, so
			 * those attributes survive a read and write round trip. No getter exposes the map.
			 */
			@XmlAnyAttribute
			protected Map<QName, String> otherAttributes;

			@XmlAttribute(name = "name")
			protected String name;
			@XmlValue
			protected String value;

			public String getName() {
				return name;
			}

			public void setName(String value) {
				this.name = value;
			}

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}
		}
	}
}
