/*
 * Parses each feature's user list once into a set, taking the feature's default when the settings
 * name none. isFeatureEnabled answers either for one user or for anyone.
 */
package com.ibm.form.nitro.service.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The optional features and the users each is enabled for. A feature's setting is a
 * comma-separated list of user names; "*" enables it for everyone.
 */
public class FeatureSettings
{
	/**
	 * The optional features, each with its settings key and the users it is enabled for when the
	 * settings name none.
	 */
	public enum Feature
	{
		/**
		 * A default of "*" enables a feature for all users; an empty default leaves it off until
		 * the settings list users.
		 */
		APPSTATS("appStats", "*"), MULTI_AUTHORS("multiAuthors", ""), SAMPLE_ENABLED_FEATURE("sampleEnabledFeature", "*"),
		SAMPLE_DISABLED_FEATURE("sampleDisabledFeature", "");

		private final String mKey;

		private final String mDefaultUsers;

		Feature(String pKey, String pDefaultUsers)
		{
			mKey = pKey;
			mDefaultUsers = pDefaultUsers;
		}

		public String getKey()
		{
			return mKey;
		}
	}

	private final Map<Feature, Set<String>> mEnabledUsers = new HashMap<Feature, Set<String>>();

	/**
	 * @param pSettings the user list of each feature, by feature key; features not named take
	 *        their default
	 */
	public FeatureSettings(Map<String, String> pSettings)
	{
		for (Feature feature : Feature.values())
		{
			// A key present with an empty value disables the feature, unlike an absent key, which
			// takes the default.
			String users = pSettings.get(feature.getKey());
			Set<String> userSet = new HashSet<String>();
			// Names are trimmed and blanks dropped, so "u1, u2,," gives {u1, u2}.
			for (String user : Arrays.asList((users == null ? feature.mDefaultUsers : users).split(",")))
			{
				if (!user.trim().isEmpty())
				{
					userSet.add(user.trim());
				}
			}
			mEnabledUsers.put(feature, userSet);
		}
	}

	/**
	 * @param pFeature the feature
	 * @param pUserName the user asking, or null to ask whether the feature is enabled for anyone
	 * @return whether the feature is enabled for the user
	 */
	public boolean isFeatureEnabled(Feature pFeature, String pUserName)
	{
		Set<String> users = mEnabledUsers.get(pFeature);
		if (pUserName == null)
		{
			// With a null user any non-empty set counts, even one that holds only named users.
			return !users.isEmpty();
		}
		// Names match exactly and with case.
		return users.contains("*") || users.contains(pUserName);
	}
}
