/*
 * Stand-in for the member directory of the servlet container the code runs in (the code leaves its
 * users and groups to the container): answers the program's member look-ups from the users file of
 * the sign-in (UserDirectory, named by the setting "nitro.users.file"). A user's id and login name
 * are its login; the groups are those the users of the file name, each with its name as id and
 * display name. Property ids are the names of IExternalMemberProperty.
 */
package com.ibm.form.platform.service.dispatcher;

import com.ibm.form.nitro.service.model.members.ExternalResultSet;
import com.ibm.form.nitro.service.model.members.IExternalGroup;
import com.ibm.form.nitro.service.model.members.IExternalMember;
import com.ibm.form.nitro.service.model.members.IExternalMemberProperty;
import com.ibm.form.nitro.service.model.members.IExternalMemberType;
import com.ibm.form.nitro.service.model.members.IExternalUser;
import com.ibm.form.nitro.service.model.members.IMemberManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.osgi.service.component.ComponentContext;

public class SimpleMemberManager implements IMemberManager
{
	/** A user or group with the properties read of it. */
	private abstract class Member implements IExternalMember
	{
		private final IExternalMemberType mType;
		private final String mId;
		private final Map<IExternalMemberProperty, String> mValues = new EnumMap<IExternalMemberProperty, String>(IExternalMemberProperty.class);

		Member(IExternalMemberType pType, Set<String> pResultProperties, String pId, String pLoginName, String pDisplayName, String pEmail)
		{
			mType = pType;
			mId = pId;
			// In the order of IExternalMemberProperty; a user of the file has no organisation id. The
			// id comes with every member, whatever properties are asked for.
			String[] values = { pId, pLoginName, pDisplayName, pEmail, null };
			for (IExternalMemberProperty property : IExternalMemberProperty.values())
			{
				if (values[property.ordinal()] != null && (property == IExternalMemberProperty.id || pResultProperties == null || pResultProperties.contains(property.name())))
				{
					mValues.put(property, values[property.ordinal()]);
				}
			}
		}

		@Override
		public IExternalMemberType getType()
		{
			return mType;
		}

		@Override
		public String getID()
		{
			return mId;
		}

		@Override
		public String getProperty(IExternalMemberProperty pProperty)
		{
			return mValues.get(pProperty);
		}

		@Override
		public String getPropertyById(String pPropertyId)
		{
			for (IExternalMemberProperty property : mValues.keySet())
			{
				if (property.name().equals(pPropertyId))
				{
					return mValues.get(property);
				}
			}
			return null;
		}

		@Override
		public Collection<IExternalMemberProperty> getAvailableProperties()
		{
			return mValues.keySet();
		}

		@Override
		public IMemberManager getMemberManager()
		{
			return SimpleMemberManager.this;
		}

		/** Whether any criterion's property contains its value, ignoring case; no criteria match all. */
		boolean matches(Map<String, String> pCriteria)
		{
			for (Map.Entry<String, String> criterion : pCriteria.entrySet())
			{
				String value = getPropertyById(criterion.getKey());
				if (value != null && criterion.getValue() != null
						&& value.toLowerCase(Locale.ROOT).contains(criterion.getValue().toLowerCase(Locale.ROOT)))
				{
					return true;
				}
			}
			return pCriteria.isEmpty();
		}
	}

	private class User extends Member implements IExternalUser
	{
		private final UserDirectory.Entry mEntry;

		User(UserDirectory.Entry pEntry, Set<String> pResultProperties)
		{
			super(IExternalMemberType.USER, pResultProperties, pEntry.getLoginId(), pEntry.getLoginId(), pEntry.getDisplayName(), pEntry.getEmail());
			mEntry = pEntry;
		}

		/** The groups of the file hold no groups, so the recursive groups are the user's own. */
		@Override
		public ExternalResultSet<IExternalGroup> getGroups(Set<String> pResultProperties, List<String> pSortByProperties,
				Locale pSortLocale, boolean pRecursive, int pMaxResults, String pNextToken)
		{
			TreeSet<IExternalGroup> found = new TreeSet<IExternalGroup>(ExternalResultSet.getComparator(pSortByProperties, pSortLocale));
			for (String group : mEntry.getGroups())
			{
				found.add(new Group(group, pResultProperties));
			}
			return page(found, pMaxResults, pNextToken);
		}
	}

	private class Group extends Member implements IExternalGroup
	{
		Group(String pName, Set<String> pResultProperties)
		{
			super(IExternalMemberType.GROUP, pResultProperties, pName, null, pName, null);
		}

		@Override
		public int getGroupType()
		{
			return 0;
		}

		@Override
		public ExternalResultSet<IExternalUser> getUserChildren(Set<String> pResultProperties, List<String> pSortByProperties,
				Locale pSortLocale, int pMaxResults, String pNextToken)
		{
			TreeSet<IExternalUser> found = new TreeSet<IExternalUser>(ExternalResultSet.getComparator(pSortByProperties, pSortLocale));
			for (UserDirectory.Entry entry : mDirectory.getUsers())
			{
				if (entry.getGroups().contains(getID()))
				{
					found.add(new User(entry, pResultProperties));
				}
			}
			return page(found, pMaxResults, pNextToken);
		}
	}

	private volatile UserDirectory mDirectory;

	public void activate(ComponentContext pContext) throws IOException
	{
		mDirectory = UserDirectory.load(pContext.getBundleContext().getProperty(UserDirectory.sUSERS_FILE));
	}

	@Override
	public String convertPrincipalToLoginId(String pPrincipalName)
	{
		UserDirectory.Entry entry = findUser(pPrincipalName);
		return entry == null ? pPrincipalName : entry.getLoginId();
	}

	@Override
	public String getSpecificPropertyId(IExternalMemberType pType, IExternalMemberProperty pProperty)
	{
		return pProperty.name();
	}

	@Override
	public IExternalUser getUserByIdentifier(String pIdentifier, Set<String> pResultProperties)
	{
		UserDirectory.Entry entry = findUser(pIdentifier);
		return entry == null ? null : new User(entry, pResultProperties);
	}

	@Override
	public IExternalGroup getGroupByIdentifier(String pIdentifier, Set<String> pResultProperties)
	{
		Set<String> groups = getGroupNames();
		for (String group : groups)
		{
			if (groups.contains(pIdentifier) ? group.equals(pIdentifier) : group.equalsIgnoreCase(pIdentifier))
			{
				return new Group(group, pResultProperties);
			}
		}
		return null;
	}

	@Override
	public ExternalResultSet<IExternalMember> search(IExternalMemberType pType, Map<String, String> pCriteria,
			Set<String> pResultProperties, List<String> pSortByProperties, Locale pSortLocale, int pMaxResults,
			String pNextToken)
	{
		TreeSet<IExternalMember> found = new TreeSet<IExternalMember>(ExternalResultSet.getComparator(pSortByProperties, pSortLocale));
		find(found, pType, pCriteria, pResultProperties);
		return page(found, pMaxResults, pNextToken);
	}

	/** Users and groups are sorted together, by the user sort properties and then the group ones. */
	@Override
	public ExternalResultSet<IExternalMember> search(Map<String, String> pUserCriteria, Map<String, String> pGroupCriteria,
			Set<String> pUserResultProperties, Set<String> pGroupResultProperties, List<String> pUserSortByProperties,
			List<String> pGroupSortByProperties, Locale pSortLocale, int pMaxResults, String pNextToken)
	{
		List<String> sortBy = null;
		if (pUserSortByProperties != null || pGroupSortByProperties != null)
		{
			sortBy = new ArrayList<String>();
			sortBy.addAll(pUserSortByProperties != null ? pUserSortByProperties : Collections.<String>emptyList());
			sortBy.addAll(pGroupSortByProperties != null ? pGroupSortByProperties : Collections.<String>emptyList());
		}
		TreeSet<IExternalMember> found = new TreeSet<IExternalMember>(ExternalResultSet.getComparator(sortBy, pSortLocale));
		find(found, IExternalMemberType.USER, pUserCriteria, pUserResultProperties);
		find(found, IExternalMemberType.GROUP, pGroupCriteria, pGroupResultProperties);
		return page(found, pMaxResults, pNextToken);
	}

	/** Adds the members of the type that match the criteria to pFound. */
	private void find(Set<IExternalMember> pFound, IExternalMemberType pType, Map<String, String> pCriteria, Set<String> pResultProperties)
	{
		if (pType == IExternalMemberType.USER)
		{
			for (UserDirectory.Entry entry : mDirectory.getUsers())
			{
				if (new User(entry, null).matches(pCriteria))
				{
					pFound.add(new User(entry, pResultProperties));
				}
			}
		}
		else
		{
			for (String group : getGroupNames())
			{
				if (new Group(group, null).matches(pCriteria))
				{
					pFound.add(new Group(group, pResultProperties));
				}
			}
		}
	}

	/** The user of the login pIdentifier, else the first whose login or e-mail is pIdentifier ignoring case. */
	private UserDirectory.Entry findUser(String pIdentifier)
	{
		UserDirectory.Entry found = mDirectory.getUser(pIdentifier);
		for (UserDirectory.Entry entry : mDirectory.getUsers())
		{
			if (found == null && (entry.getLoginId().equalsIgnoreCase(pIdentifier) || entry.getEmail() != null && entry.getEmail().equalsIgnoreCase(pIdentifier)))
			{
				found = entry;
			}
		}
		return found;
	}

	private Set<String> getGroupNames()
	{
		Set<String> groups = new LinkedHashSet<String>();
		for (UserDirectory.Entry entry : mDirectory.getUsers())
		{
			groups.addAll(entry.getGroups());
		}
		return groups;
	}

	/** The members from the token's position (the start when null) on, at most pMaxResults of them unless it is -1. */
	private static <T> ExternalResultSet<T> page(TreeSet<T> pFound, int pMaxResults, String pNextToken)
	{
		int start = pNextToken == null ? 0 : Integer.parseInt(pNextToken);
		int end = pMaxResults < 0 ? pFound.size() : Math.min(pFound.size(), start + pMaxResults);
		TreeSet<T> results = new TreeSet<T>(pFound.comparator());
		int index = 0;
		for (T member : pFound)
		{
			if (index >= start && index < end)
			{
				results.add(member);
			}
			index++;
		}
		return new ExternalResultSet<T>(results, end < pFound.size() ? String.valueOf(end) : null);
	}
}
