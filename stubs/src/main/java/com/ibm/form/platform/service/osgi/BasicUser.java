/*
 * Stand-in for the outside platform's user (not served by any registry): a signed-in user known by
 * name only, as the request's user look-up hands it back. It has no properties and no credentials.
 */
package com.ibm.form.platform.service.osgi;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.useradmin.User;

public class BasicUser implements User
{
	private final String mName;

	public BasicUser(String pName)
	{
		mName = pName;
	}

	@Override
	public String getName()
	{
		return mName;
	}

	@Override
	public int getType()
	{
		return USER;
	}

	@Override
	public Dictionary<String, Object> getProperties()
	{
		return new Hashtable<String, Object>();
	}

	@Override
	public Dictionary<String, Object> getCredentials()
	{
		return new Hashtable<String, Object>();
	}

	@Override
	public boolean hasCredential(String pKey, Object pValue)
	{
		return false;
	}

	@Override
	public String toString()
	{
		return mName;
	}
}
