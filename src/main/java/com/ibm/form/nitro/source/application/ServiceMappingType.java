/*
 * Binds one call of a service from a form: identifying attributes, the execution context and
 * trigger, and inbound and outbound mapping lists. serviceId and formUid have setters, so callers
 * can repoint a mapping after reading it; the other fields are read-only. Each direction is a
 * Mappings wrapper whose list is created on demand.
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
 * A call of a service from a form, with the mappings of its input and output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceMappingType extends ExtensibleType {
	@XmlAttribute(name = "uid")
	protected String uid;
	@XmlAttribute(name = "name")
	protected String name;
	@XmlAttribute(name = "label")
	protected String label;
	@XmlAttribute(name = "serviceId")
	protected String serviceId;
	@XmlAttribute(name = "formUid")
	protected String formUid;
	@XmlAttribute(name = "executionContext")
	protected String executionContext;
	/**
	 * Kept as raw text; getTrigger converts it on every call.
	 */
	@XmlAttribute(name = "trigger")
	protected String trigger;
	@XmlElement(name = "inbound")
	protected ServiceMappingType.Mappings inbound;
	@XmlElement(name = "outbound")
	protected ServiceMappingType.Mappings outbound;

	public String getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String value) {
		this.serviceId = value;
	}

	public String getFormUid() {
		return formUid;
	}

	public void setFormUid(String value) {
		this.formUid = value;
	}

	public String getExecutionContext() {
		return executionContext;
	}

	/**
	 * Passes the stored text through MappingTriggerType.fromValue on each call. An absent or
	 * unknown trigger is therefore handled however that method handles it.
	 */
	public MappingTriggerType getTrigger() {
		return MappingTriggerType.fromValue(trigger);
	}

	/**
	 * Null when there is no inbound element. Only the wrapper's list is created on demand, not the
	 * wrapper itself.
	 */
	public ServiceMappingType.Mappings getInbound() {
		return inbound;
	}

	public ServiceMappingType.Mappings getOutbound() {
		return outbound;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Mappings extends ExtensibleType {
		@XmlElement(name = "mapping")
		protected List<MappingType> mapping;

		/**
		 * Created on first call and never null. Callers add mappings to this live list.
		 */
		public List<MappingType> getMapping() {
			if (mapping == null) {
				mapping = new ArrayList<MappingType>();
			}
			return mapping;
		}
	}
}
