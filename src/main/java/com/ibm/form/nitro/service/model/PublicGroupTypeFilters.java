/*
 * A lookup table built once per instance. Each lambda is an IPublicGroupTypeFilter whose
 * getGroupType returns a fixed code.
 */
package com.ibm.form.nitro.service.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the group categories that requests name to group types: "external" to the directory groups
 * (type 0) and "company" to the group of all users of the user's company (type 5).
 */
public class PublicGroupTypeFilters
{
	/**
	 * Keys are lower case to match the lowering done on lookup. The map is filled only in the
	 * constructor.
	 */
	private final Map<String, IPublicGroupTypeFilter> mFilters = new HashMap<String, IPublicGroupTypeFilter>();

	public PublicGroupTypeFilters()
	{
		mFilters.put("external", () -> 0);
		mFilters.put("company", () -> 5);
	}

	/**
	 * @return the filter of the category, ignoring case, or null when there is none
	 */
	public IPublicGroupTypeFilter mapGroupCategoryToGroupType(String pGroupCategory)
	{
		// Lowering with Locale.ROOT keeps matches stable in locales such as Turkish, where "I"
		// lowers differently. For example, "Company" maps to type 5, an unknown category such as
		// "teams" returns null, and a null category throws NullPointerException.
		return mFilters.get(pGroupCategory.toLowerCase(Locale.ROOT));
	}
}
