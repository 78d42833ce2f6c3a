/*
 * Binds the application's list of serviceMapping elements, kept in document order.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The service mappings of the application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceMappingsType extends ExtensibleType {
	@XmlElement(name = "serviceMapping")
	protected List<ServiceMappingType> serviceMapping;

	/**
	 * Creates the list on first call. A document with no serviceMapping elements therefore yields
	 * an empty list, not null.
	 */
	public List<ServiceMappingType> getServiceMapping() {
		if (serviceMapping == null) {
			serviceMapping = new ArrayList<ServiceMappingType>();
		}
		return serviceMapping;
	}
}
