/*
 * Shared supertype of IUser and IGroup; it exposes only the external id.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A user or group of the member directory as the data store keeps it.
 */
public interface IMember
{
	String getExtId();
}
