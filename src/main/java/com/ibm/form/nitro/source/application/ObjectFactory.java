/*
 * Supplies JAXB, through the XmlRegistry, and callers with new, empty role objects. Each factory
 * method only constructs one instance, with every field left unset.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Creates the parts of an application source that callers add to it.
 */
@XmlRegistry
public class ObjectFactory {

	public RoleType createRoleType() {
		return new RoleType();
	}

	public RoleType.External createRoleTypeExternal() {
		return new RoleType.External();
	}

	public RoleType.External.User createRoleTypeExternalUser() {
		return new RoleType.External.User();
	}
}
