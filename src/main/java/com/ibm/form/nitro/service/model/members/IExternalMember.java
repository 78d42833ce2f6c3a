/*
 * Reads one directory member: its kind, its id, and property values by shared name or by the
 * directory's own property id.
 */
package com.ibm.form.nitro.service.model.members;

import java.util.Collection;

/**
 * A user or group of the directory.
 */
public interface IExternalMember
{
	IExternalMemberType getType();

	/**
	 * @return the member's unique id in the directory
	 */
	String getID();

	String getProperty(IExternalMemberProperty pProperty);

	/**
	 * @param pPropertyId a property id of the directory
	 * @return the property's value, or null
	 */
	String getPropertyById(String pPropertyId);

	/**
	 * The shared property names that this member can answer.
	 */
	Collection<IExternalMemberProperty> getAvailableProperties();

	IMemberManager getMemberManager();
}
