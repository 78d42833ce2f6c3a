/*
 * Turns the stored configuration JSON into a map from role name to ProductRole and answers
 * membership checks against it. fromJSON walks the "roles" object once, filling each role's user
 * and group sets and its two flags. isInRole then tests one user against one role, and calls the
 * caller's group predicate only after the cheaper checks fail. Role names are kept as given, so
 * lookups are case-sensitive.
 */
package com.ibm.form.nitro.service.config;

import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.SajException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Who holds each product role (AdministrativeUsers, SuperAdminUsers, EditApplicationsUsers,
 * UseApplicationsUsers), as the configuration's member "roles" tells: by role name, an object with
 * the arrays "users" (login ids) and "groups" (group ids) and the flags "allAuthenticated" (every
 * signed-in user) and "anonymous" (also guests).
 */
public class ProductRoleAssignments
{
	/**
	 * The holders of one product role.
	 */
	public static class ProductRole
	{
		/**
		 * Sets, so ids repeated in the JSON collapse to one; the getters hand out these live sets,
		 * not copies.
		 */
		private final Set<String> mUserIds = new HashSet<String>();

		private final Set<String> mGroupIds = new HashSet<String>();

		private boolean mAllAuthenticated;

		private boolean mAnonymous;

		public Set<String> getUserIds()
		{
			return mUserIds;
		}

		public Set<String> getGroupIds()
		{
			return mGroupIds;
		}
	}

	private final Map<String, ProductRole> mProductRoles = new HashMap<String, ProductRole>();

	/**
	 * @param pConfig the configuration document
	 * @return its role assignments; none when it has no member "roles"
	 */
	@SuppressWarnings("unchecked")
	public static ProductRoleAssignments fromJSON(JSONValue pConfig) throws SajException
	{
		ProductRoleAssignments assignments = new ProductRoleAssignments();
		// With no "roles" member, or one that is not an object, the result has no roles and every
		// isInRole call gives false.
		JSONValue roles = (JSONValue) pConfig.getObjectValue().get("roles");
		if (roles == null || !roles.isObject())
		{
			return assignments;
		}
		for (Map.Entry<String, JSONValue> entry : ((Map<String, JSONValue>) roles.getObjectValue()).entrySet())
		{
			ProductRole role = new ProductRole();
			Map<String, JSONValue> members = entry.getValue().getObjectValue();
			addAll(role.mUserIds, members.get("users"));
			addAll(role.mGroupIds, members.get("groups"));
			// A flag counts only when the member is present and true; an absent member means
			// false.
			role.mAllAuthenticated = members.get("allAuthenticated") != null && members.get("allAuthenticated").getBooleanValue();
			role.mAnonymous = members.get("anonymous") != null && members.get("anonymous").getBooleanValue();
			assignments.mProductRoles.put(entry.getKey(), role);
		}
		return assignments;
	}

	@SuppressWarnings("unchecked")
	private static void addAll(Set<String> pIds, JSONValue pArray) throws SajException
	{
		// A missing "users" or "groups" array leaves that set empty rather than failing.
		if (pArray != null)
		{
			for (JSONValue id : (List<JSONValue>) pArray.getArrayValue())
			{
				pIds.add(id.getStringValue());
			}
		}
	}

	public Map<String, ProductRole> getProductRoles()
	{
		return mProductRoles;
	}

	/**
	 * @param pRoleName the product role
	 * @param pLoginId the user's login id
	 * @param pIsGuest whether the user is the anonymous guest
	 * @param pIsMemberOfGroup tells whether the user is a member of a group, by group id
	 * @return whether the user holds the role
	 */
	public boolean isInRole(String pRoleName, String pLoginId, boolean pIsGuest, Predicate<String> pIsMemberOfGroup)
	{
		ProductRole role = mProductRoles.get(pRoleName);
		if (role == null)
		{
			// An unknown role name is never held by anyone.
			return false;
		}
		// anonymous grants the role to everyone, guests included; allAuthenticated grants it only
		// to non-guests. A guest checked against a role with only allAuthenticated true goes on to
		// the group checks.
		if (role.mAnonymous || (!pIsGuest && role.mAllAuthenticated) || role.mUserIds.contains(pLoginId))
		{
			return true;
		}
		for (String groupId : role.mGroupIds)
		{
			// The predicate is called once per group until one matches; HashSet order means which
			// group is tested first is unspecified.
			if (pIsMemberOfGroup.test(groupId))
			{
				return true;
			}
		}
		return false;
	}
}
