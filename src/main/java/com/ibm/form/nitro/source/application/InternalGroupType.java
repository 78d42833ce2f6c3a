/*
 * Maps the server-defined group names, written in upper case with underscores, to constants whose
 * lexical value equals the constant name. fromValue matches exactly, so a lower-case spelling such
 * as "anonymous_users" or a null name gives null. The caller has to handle that unknown group.
 */
package com.ibm.form.nitro.source.application;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * The groups a role can hold that the server defines.
 */
@XmlEnum
public enum InternalGroupType {

	@XmlEnumValue("INSTANCE_CREATOR")
	INSTANCE_CREATOR("INSTANCE_CREATOR"),
	@XmlEnumValue("ALL_AUTHENTICATED_USERS")
	ALL_AUTHENTICATED_USERS("ALL_AUTHENTICATED_USERS"),
	@XmlEnumValue("ANONYMOUS_USERS")
	ANONYMOUS_USERS("ANONYMOUS_USERS"),
	@XmlEnumValue("INVITED_USERS")
	INVITED_USERS("INVITED_USERS"),
	@XmlEnumValue("ALL_USERS_IN_MY_COMPANY")
	ALL_USERS_IN_MY_COMPANY("ALL_USERS_IN_MY_COMPANY");

	private final String value;

	InternalGroupType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Returns the constant for a lexical value, or null when none has it.
	 */
	public static InternalGroupType fromValue(String v) {
		for (InternalGroupType c : values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		return null;
	}
}
