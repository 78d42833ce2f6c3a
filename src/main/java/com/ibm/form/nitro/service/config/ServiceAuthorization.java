/*
 * Holds, for one service, the users and groups that may discover it and those that may invoke it;
 * Gson fills it by field name.
 */
package com.ibm.form.nitro.service.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may discover and who may invoke a service: an entry of the "serviceAuthorizations" of the
 * configuration, read with Gson.
 */
public class ServiceAuthorization
{
	/**
	 * The users and groups granted one kind of access.
	 */
	public static class Members
	{
		/**
		 * Gson runs the default constructor, so these start as empty lists when the JSON omits the
		 * key.
		 */
		private List<String> users = new ArrayList<String>();

		private List<String> groups = new ArrayList<String>();

		public List<String> getUsers()
		{
			return users;
		}

		public List<String> getGroups()
		{
			return groups;
		}
	}

	/**
	 * An entry without "discover" or "invoke" still gets empty members, never null, unless the
	 * JSON sets them to null.
	 */
	private Members discover = new Members();

	private Members invoke = new Members();

	public Members getDiscover()
	{
		return discover;
	}

	public Members getInvoke()
	{
		return invoke;
	}
}
