/*
 * Bean view of an activation mail; createActiveNotify builds it through Entity.create with no
 * initial values, and only the id can be read back.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * A mail sent when a deployed application becomes active or inactive, a row of FREEDOM.ACTIVE_NOTIFY.
 */
public interface IActiveNotify
{
	String getId();

	void setId(String pId);

	void setAppId(String pAppId);

	void setEmailTo(String pEmailTo);

	void setEmailSubject(String pEmailSubject);

	void setEmailContent(String pEmailContent);
}
