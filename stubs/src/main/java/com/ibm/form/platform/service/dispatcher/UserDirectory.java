/*
 * Stand-in for the user registry of the servlet container the code runs in (sign-in is left to the
 * container): the users of a plain file named by the setting "nitro.users.file", one a line,
 *     login = password|display name|e-mail|group,group
 * A user's groups are also its container roles.
 */
package com.ibm.form.platform.service.dispatcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UserDirectory
{
	/** The setting that names the users file. */
	public static final String sUSERS_FILE = "nitro.users.file";

	public static final class Entry
	{
		private final String mLoginId;
		private final String mPassword;
		private final String mDisplayName;
		private final String mEmail;
		private final List<String> mGroups;

		Entry(String pLoginId, String[] pFields)
		{
			mLoginId = pLoginId;
			mPassword = pFields[0];
			mDisplayName = pFields.length > 1 && !pFields[1].trim().isEmpty() ? pFields[1].trim() : pLoginId;
			mEmail = pFields.length > 2 && !pFields[2].trim().isEmpty() ? pFields[2].trim() : null;
			mGroups = pFields.length > 3 && !pFields[3].trim().isEmpty()
					? Arrays.asList(pFields[3].trim().split("\\s*,\\s*")) : Collections.<String>emptyList();
		}

		public String getLoginId()
		{
			return mLoginId;
		}

		public String getDisplayName()
		{
			return mDisplayName;
		}

		public String getEmail()
		{
			return mEmail;
		}

		public List<String> getGroups()
		{
			return mGroups;
		}

		public boolean checkPassword(String pPassword)
		{
			return mPassword.equals(pPassword);
		}
	}

	private final Map<String, Entry> mUsers = new LinkedHashMap<String, Entry>();

	public static UserDirectory load(String pFile) throws IOException
	{
		Properties lines = new Properties();
		try (InputStream in = new FileInputStream(pFile))
		{
			lines.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		UserDirectory directory = new UserDirectory();
		for (String login : lines.stringPropertyNames())
		{
			directory.mUsers.put(login, new Entry(login, lines.getProperty(login).split("\\|", -1)));
		}
		return directory;
	}

	/** The user pLoginId, or null when the file has none. */
	public Entry getUser(String pLoginId)
	{
		return pLoginId == null ? null : mUsers.get(pLoginId);
	}

	public Collection<Entry> getUsers()
	{
		return Collections.unmodifiableCollection(mUsers.values());
	}

	/** The user pLoginId when pPassword is its password, else null. */
	public Entry authenticate(String pLoginId, String pPassword)
	{
		Entry entry = getUser(pLoginId);
		return entry != null && entry.checkPassword(pPassword) ? entry : null;
	}

	/** A principal of the name pName. */
	public static Principal principal(final String pName)
	{
		return new Principal()
		{
			@Override
			public String getName()
			{
				return pName;
			}

			@Override
			public boolean equals(Object pOther)
			{
				return pOther instanceof Principal && pName.equals(((Principal) pOther).getName());
			}

			@Override
			public int hashCode()
			{
				return pName.hashCode();
			}

			@Override
			public String toString()
			{
				return pName;
			}
		};
	}
}
