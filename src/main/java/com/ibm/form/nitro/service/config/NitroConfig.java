/*
 * Holds the server settings as an OSGi component and resolves each one on demand. activate stores
 * the bundle context and calls modified, which copies the component properties into a fresh map
 * and pushes product branding into Globals. Every typed getter goes through getValue: the
 * administrator-stored settings in ConfigDBSettings are used only when enableAdminConfigUI is
 * true, then the framework property, then the component map. getString, getBoolean, getInt and
 * getList then apply the default and parse. Only the secureJS override is cached, so any other
 * change shows on the next call.
 */
package com.ibm.form.nitro.service.config;

import com.ibm.icu.util.ULocale;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.parser.JSONParser;
import com.google.gson.reflect.TypeToken;
import com.ibm.form.nitro.service.config.gson.GsonStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The server's settings. Each setting is read, in this order, from the configuration stored by the
 * administrators (when the admin configuration UI is enabled), from the framework property
 * "nitro.&lt;name&gt;" (the settings file), from the component property &lt;name&gt;, and else takes
 * its default.
 */
public class NitroConfig
{
	/**
	 * A theme added by the settings, besides the built-in themes.
	 */
	public static class CustomTheme
	{
		/**
		 * Gson fills these fields by name from the "customThemes" JSON array, since there are no
		 * setters; renaming a field changes the JSON key it reads, and an omitted key leaves null
		 * or false.
		 */
		private String id;

		private String displayName;

		private boolean isDefault;

		private String location;

		/**
		 * Null when the theme's JSON has no "nl" member.
		 */
		private Map<String, String> nl;

		public String getId()
		{
			return id;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public boolean isDefault()
		{
			return isDefault;
		}

		public String getLocation()
		{
			return location;
		}

		public Map<String, String> getNL()
		{
			return nl;
		}
	}

	/**
	 * The web analytics settings that the generated pages embed.
	 */
	public static class Instrumentation
	{
		/**
		 * Filled by Gson by field name from the "instrumentation" setting; when that setting is
		 * blank, getInstrumentationObj returns an instance with enabled false and every string
		 * null.
		 */
		private boolean enabled;

		private String analyticsSubscriptionID;

		private String subscriptionType;

		private String siteID;

		private String primaryCategory;

		private String clientID;

		private String scriptURL;

		public boolean isEnabled()
		{
			return enabled;
		}

		public String getAnalyticsSubscriptionID()
		{
			return analyticsSubscriptionID;
		}

		public String getSubscriptionType()
		{
			return subscriptionType;
		}

		public String getSiteID()
		{
			return siteID;
		}

		public String getPrimaryCategory()
		{
			return primaryCategory;
		}

		public String getClientID()
		{
			return clientID;
		}

		public String getScriptURL()
		{
			return scriptURL;
		}
	}

	/**
	 * A group of service catalogs, as listed on the admin configuration page.
	 */
	public static class ConfigServiceCatalogGroup
	{
		private final String mId;

		private final String mName;

		/**
		 * The constructor is private, so instances come only from newInstance and never change
		 * after it.
		 */
		private ConfigServiceCatalogGroup(String pId, String pName)
		{
			mId = pId;
			mName = pName;
		}

		public static ConfigServiceCatalogGroup newInstance(String pId, String pName)
		{
			return new ConfigServiceCatalogGroup(pId, pName);
		}

		public String getId()
		{
			return mId;
		}

		public String getName()
		{
			return mName;
		}
	}

	/**
	 * A service, as listed on the admin configuration page: its catalog group, its catalog type,
	 * its description document and its id.
	 */
	public static class ConfigServiceDescription
	{
		private final String mGroupId;

		private final String mCatalogType;

		private final String mDescription;

		private final String mId;

		/**
		 * The constructor is private and every field is final, so a description is fixed once
		 * newInstance returns it.
		 */
		private ConfigServiceDescription(String pGroupId, String pCatalogType, String pDescription, String pId)
		{
			mGroupId = pGroupId;
			mCatalogType = pCatalogType;
			mDescription = pDescription;
			mId = pId;
		}

		public static ConfigServiceDescription newInstance(String pGroupId, String pCatalogType, String pDescription,
				String pId)
		{
			return new ConfigServiceDescription(pGroupId, pCatalogType, pDescription, pId);
		}

		public String getGroupId()
		{
			return mGroupId;
		}

		public String getCatalogType()
		{
			return mCatalogType;
		}

		public String getDescription()
		{
			return mDescription;
		}

		public String getId()
		{
			return mId;
		}
	}

	/** The built-in themes that an application may name. */
	private static final String[] sBUILT_IN_THEMES = { "theme-default", "theme-blue", "theme-green", "theme-red",
			"theme-grey" };

	/**
	 * Starts empty, so getters called before activate fall back to their defaults; modified
	 * replaces the whole map rather than changing it, and the volatile write lets readers see
	 * either the old map or the new one.
	 */
	private volatile Map<String, Object> mProperties = Collections.emptyMap();

	/**
	 * Null until activate; getFileValue and getProductVersion check for null so they still work
	 * before activation.
	 */
	private BundleContext mBundleContext;

	/**
	 * Read only while enableAdminConfigUI is true in the file or component layer.
	 */
	private final ConfigDBSettings mConfigDBSettings = new ConfigDBSettings();

	/**
	 * Null means no override; once setSecureJS runs, the value wins over every settings layer.
	 */
	private volatile Boolean mSecureJS;

	public void activate(ComponentContext pContext)
	{
		// The context must be set before modified runs, because the branding lookups in modified
		// read framework properties through it.
		mBundleContext = pContext.getBundleContext();
		modified(pContext);
	}

	public void modified(ComponentContext pContext)
	{
		// The dictionary returned by ConfigUtils.mergeEnvProps is copied key by key into a plain
		// map, so later lookups never touch the dictionary again.
		Dictionary<String, Object> properties = ConfigUtils.mergeEnvProps(pContext.getProperties(), "ibm.nitro.NitroConfig");
		Map<String, Object> map = new HashMap<String, Object>();
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();)
		{
			String key = keys.nextElement();
			map.put(key, properties.get(key));
		}
		// Assigned only after the map is full, so a concurrent getter never sees a half-built map.
		mProperties = map;
		Branding branding = Globals.sDEFAULT_BRANDING;
		// Each branding part falls back to the default branding's value; because getString goes
		// through getValue, a stored admin setting such as productName also overrides it, and the
		// branding is rebuilt on every modified.
		Globals.setBranding(new Branding(getString("productName", branding.getName()),
				getString("fullProductName", branding.getFullProductName()), getString("productModel", branding.getModel())));
	}

	/**
	 * @return the setting, or null when nothing sets it
	 */
	protected String getValue(String pName)
	{
		// The enable flag is read from the file layer only, so the stored configuration can never
		// switch its own use on or off, and the check cannot recurse into getValue.
		if (getEnableAdminConfigUIValue())
		{
			// A stored null falls through to the file layer, so administrators override single
			// settings and leave the rest to the file.
			String stored = mConfigDBSettings.getSetting(pName);
			if (stored != null)
			{
				return stored;
			}
		}
		return getFileValue(pName);
	}

	private String getFileValue(String pName)
	{
		// The framework property wins over the component property: for "maxApps", "nitro.maxApps"
		// is checked first, then the component key "maxApps".
		String value = mBundleContext == null ? null : mBundleContext.getProperty("nitro." + pName);
		if (value == null)
		{
			Object property = mProperties.get(pName);
			// Non-string component values, such as an Integer, become text here and are parsed
			// again by the typed getters.
			value = property == null ? null : property.toString();
		}
		return value;
	}

	private boolean getEnableAdminConfigUIValue()
	{
		// parseBoolean gives true only for "true" in any case, so an unset, empty or misspelled
		// value leaves the admin layer off.
		return Boolean.parseBoolean(getFileValue("enableAdminConfigUI"));
	}

	protected String getString(String pName, String pDefault)
	{
		String value = getValue(pName);
		// Unlike getBoolean and getInt, an empty string is returned as is, not replaced by the
		// default: a value of "" for "buildStamp" or "realmID" yields "".
		return value == null ? pDefault : value;
	}

	protected boolean getBoolean(String pName, boolean pDefault)
	{
		String value = getValue(pName);
		// Blank means unset here, but any other text that is not "true" gives false rather than
		// the default: with a default of true, "yes" gives false.
		return value == null || value.trim().isEmpty() ? pDefault : Boolean.parseBoolean(value.trim());
	}

	protected int getInt(String pName, int pDefault)
	{
		String value = getValue(pName);
		// Surrounding spaces are ignored (" 12 " gives 12), but text that is not a number, such as
		// "12k", throws NumberFormatException to the caller.
		return value == null || value.trim().isEmpty() ? pDefault : Integer.parseInt(value.trim());
	}

	/**
	 * @return the setting, a JSON array, as a list of the given type
	 */
	protected <T> List<T> getList(String pName, Class<T> pType)
	{
		String value = getValue(pName);
		if (value == null || value.trim().isEmpty())
		{
			return new ArrayList<T>();
		}
		// The parameterized type makes Gson build elements of type T rather than generic maps;
		// malformed JSON makes Gson throw, and the text is parsed again on every call.
		return GsonStore.GSON.fromJson(value, TypeToken.getParameterized(List.class, pType).getType());
	}

	/**
	 * @return the default theme of new and imported applications
	 */
	public static String getDefaultTheme(NitroConfig pConfig)
	{
		// The first custom theme, in list order, flagged as default wins over the "defaultTheme"
		// setting; with neither, the first built-in theme, "theme-default", is used.
		for (CustomTheme theme : pConfig.getCustomThemesList())
		{
			if (theme.isDefault())
			{
				return theme.getId();
			}
		}
		return pConfig.getString("defaultTheme", sBUILT_IN_THEMES[0]);
	}

	/**
	 * @return whether the theme is built in or added by the settings
	 */
	public static boolean isThemeIdValid(String pThemeId, NitroConfig pConfig)
	{
		// A null id is never valid; both lists are compared ignoring case, so "Theme-Blue" matches
		// "theme-blue".
		if (pThemeId == null)
		{
			return false;
		}
		for (String theme : sBUILT_IN_THEMES)
		{
			if (theme.equalsIgnoreCase(pThemeId))
			{
				return true;
			}
		}
		for (CustomTheme theme : pConfig.getCustomThemesList())
		{
			// The call is made on pThemeId, so a custom theme whose JSON has no id compares as
			// false instead of throwing.
			if (pThemeId.equalsIgnoreCase(theme.getId()))
			{
				return true;
			}
		}
		return false;
	}

	public ConfigDBSettings getConfigDBSettings()
	{
		return mConfigDBSettings;
	}

	/**
	 * @return the configuration stored by the administrators ("data", "lastUpdated",
	 *         "lastUpdatedBy"), or null when none is stored
	 */
	public Map<String, String> getAllConfigValues()
	{
		return mConfigDBSettings.getAllConfigValues();
	}

	public Date getConfigDBLastUpdated()
	{
		return mConfigDBSettings.getLastUpdated();
	}

	public boolean getEnableAdminConfigUI()
	{
		return getEnableAdminConfigUIValue();
	}

	public ProductRoleAssignments getProductRoleAssignments()
	{
		// Only the "data" entry of the stored configuration holds the role assignments; with
		// nothing stored or a blank entry, callers get null, not an empty assignment set.
		String data = mConfigDBSettings.getAllConfigValues() == null ? null
				: mConfigDBSettings.getAllConfigValues().get("data");
		if (data == null || data.trim().isEmpty())
		{
			return null;
		}
		try
		{
			// A parse failure is wrapped in the unchecked IllegalStateException, so callers need
			// no checked-exception handling.
			return ProductRoleAssignments.fromJSON(new JSONValue(new JSONParser(new java.io.StringReader(data)).parse()));
		}
		catch (SajException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	public String getRootAdminId()
	{
		return getString("rootAdminId", null);
	}

	public URI getServerURI()
	{
		String value = getString("serverURI", null);
		// An empty setting counts as unset; a malformed value makes URI.create throw
		// IllegalArgumentException.
		return value == null || value.isEmpty() ? null : URI.create(value);
	}

	public String getProductVersion()
	{
		// The default is the bundle's version, which is null before activate has stored the bundle
		// context.
		return getString("productVersion", mBundleContext == null ? null
				: mBundleContext.getBundle().getVersion().toString());
	}

	public String getBuildStamp()
	{
		return getString("buildStamp", "");
	}

	public Branding getProductBranding()
	{
		// Returns the global branding last set by modified, shared by every user of Globals.
		return Globals.getBranding();
	}

	public FeatureSettings getFeatureSettings()
	{
		Map<String, String> settings = new HashMap<String, String>();
		for (FeatureSettings.Feature feature : FeatureSettings.Feature.values())
		{
			// Each feature is read from "feature.<key>"; features with no setting are left out of
			// the map rather than stored as null.
			String users = getValue("feature." + feature.getKey());
			if (users != null)
			{
				settings.put(feature.getKey(), users);
			}
		}
		return new FeatureSettings(settings);
	}

	public AppStatsSettings getAppStatsSettings()
	{
		// Defaults: statistics on, refreshed on all seven days, at hour 2.
		return new AppStatsSettings(getBoolean("appStatsEnabled", true),
				getString("appStatsRefreshDays", "MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY,SUNDAY"),
				getInt("appStatsRefreshHour", 2));
	}

	public FileListLookup getFileLookupHandler()
	{
		// Each file type setting is a comma-separated list of extensions, and "*" is the
		// attachment default; the size defaults are 10240 for attachments and 5120 for application
		// files.
		return new FileListLookup(getString("attachmentFileTypes", "*"), getInt("attachmentMaxSize", 10240),
				getString("appFileTypes", "css,js,html,htm,png,gif,jpg,jpeg,svg,ico,json,xml,txt,pdf,import,woff,ttf,otf,woff2,eot"),
				getInt("appFileMaxSize", 5120),
				getString("anonAccessFileTypes", "css,js,png,gif,jpg,jpeg,svg,ico,woff,woff2,ttf,eot,map"));
	}

	public IRemindersSettings getRemindersSettings()
	{
		// The package-private constructor marks the new object as initialized at once; a fresh
		// object is built on every call, so listeners added to one are not kept by the next.
		return new RemindersSettings(this);
	}

	public List<CustomTheme> getCustomThemesList()
	{
		return getList("customThemes", CustomTheme.class);
	}

	public Instrumentation getInstrumentationObj()
	{
		String value = getValue("instrumentation");
		// A blank setting gives an instance with every field at its default, rather than null.
		return value == null || value.trim().isEmpty() ? new Instrumentation()
				: GsonStore.GSON.fromJson(value, Instrumentation.class);
	}

	/**
	 * @return the snippets injected into pages: maps with the keys "paths", "injectPoint" and
	 *         "content"
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map<String, String>> getContentInjections()
	{
		// Each JSON object in the array becomes one map; the raw cast re-types the list without
		// copying it.
		return (List) getList("contentInjections", Map.class);
	}

	/**
	 * @return the sample applications offered to new users, each a map of its properties
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map<String, String>> getSampleApps()
	{
		return (List) getList("sampleApps", Map.class);
	}

	/**
	 * @return the user and group ids that imported sample applications may keep; a list holding
	 *         only the empty string keeps none
	 */
	public List<String> getSampleAppsSafeIdsList()
	{
		List<String> ids = new ArrayList<String>();
		// Entries are trimmed, and empty ones in the middle are kept while trailing ones are
		// dropped by split: "a, ,b," gives ["a", "", "b"].
		for (String id : getString("sampleAppsSafeIds", "").split(","))
		{
			ids.add(id.trim());
		}
		return ids;
	}

	/**
	 * @param pLocale the locale of the request, or null; the message is the same in every locale
	 * @return the message shown when anonymous access is blocked
	 */
	public String getAnonBlockedMsg(ULocale pLocale)
	{
		return getString("anonBlockedMsg", "Anonymous access to this server is not allowed.");
	}

	public boolean hasCustomAnonBlockedMsg()
	{
		// A blank message does not count as custom, although getAnonBlockedMsg returns that blank
		// text as is.
		String value = getValue("anonBlockedMsg");
		return value != null && !value.trim().isEmpty();
	}

	public String getAdminInfo1()
	{
		return getString("adminInfo1", "");
	}

	public String getAdminInfo2()
	{
		return getString("adminInfo2", "");
	}

	/**
	 * @return "all", "auth-only" or "none": who may look up the directory
	 */
	public String getAllowedDirectoryLookups()
	{
		return getString("allowedDirectoryLookups", "all");
	}

	/**
	 * @return "enabled" or "disabled"
	 */
	public String getBlockAnonAccess()
	{
		return getString("blockAnonAccess", "disabled");
	}

	public String getCSP()
	{
		// Null when no layer sets it.
		return getString("csp", null);
	}

	public String getRuntimeCSP()
	{
		return getString("runtimeCSP", null);
	}

	public boolean isRuntimeStrictCSP()
	{
		return getBoolean("runtimeStrictCSP", false);
	}

	public String getDocBaseUrl()
	{
		return getString("docBaseUrl", "");
	}

	public String getFarthestESI()
	{
		return getString("farthestESI", null);
	}

	public String getGroupRealmID()
	{
		return getString("groupRealmID", null);
	}

	public boolean isUserGroupIsRealm()
	{
		return getBoolean("userGroupIsRealm", false);
	}

	public String getRealmID()
	{
		return getString("realmID", "");
	}

	public String getRealmDisplayName()
	{
		return getString("realmDisplayName", "");
	}

	/**
	 * @return the member manager type name, or null to choose it by the container
	 */
	public String getMemberManagerType()
	{
		return getString("memberManagerType", null);
	}

	public String getNotificationMessage()
	{
		return getString("notificationMessage", null);
	}

	public String getNotificationsURL()
	{
		return getString("notificationsURL", null);
	}

	/**
	 * Read from the setting "adminUrl", whose name differs from the method's.
	 */
	public String getFebAdminUrl()
	{
		return getString("adminUrl", "");
	}

	public String getRuntimeResources()
	{
		return getString("runtimeResources", "");
	}

	public String getAttachmentDirectory()
	{
		return getString("attachmentDirectory", "");
	}

	public boolean isWriteAttachmentContentToFS()
	{
		return getBoolean("writeAttachmentContentToFS", false);
	}

	public int getApplicationSourceCacheSize()
	{
		return getInt("applicationSourceCacheSize", 100);
	}

	public int getMaxApps()
	{
		return getInt("maxApps", -1);
	}

	public int getMaximumCachedApplicationTemplates()
	{
		return getInt("maximumCachedApplicationTemplates", 100);
	}

	public int getMaximumExcelRowsToImport()
	{
		return getInt("maximumExcelRowsToImport", 5000);
	}

	public int getMaximumRecordsToRetrieve()
	{
		return getInt("maximumRecordsToRetrieve", -1);
	}

	public int getViewResponsesMaximumCount()
	{
		return getInt("viewResponsesMaximumCount", -1);
	}

	/**
	 * @return the minutes after which a user's directory details are refreshed
	 */
	public int getUserInfoCacheRefresh()
	{
		// The default refresh interval is 120 minutes.
		return getInt("userInfoCacheRefresh", 120);
	}

	public boolean getAllowImportFromInternet()
	{
		return getBoolean("allowImportFromInternet", false);
	}

	public boolean getApplicationTagsSupported()
	{
		return getBoolean("applicationTagsSupported", true);
	}

	public boolean getEnableUsableAppTags()
	{
		return getBoolean("enableUsableAppTags", true);
	}

	public boolean getHistorySupported()
	{
		return getBoolean("historySupported", true);
	}

	public boolean getContinueOnFailedEmailStep()
	{
		return getBoolean("continueOnFailedEmailStep", true);
	}

	public boolean getDetectBrowser()
	{
		return getBoolean("detectBrowser", false);
	}

	public boolean getDisableUseTab()
	{
		return getBoolean("disableUseTab", false);
	}

	public boolean getLoginIdIsEmail()
	{
		return getBoolean("loginIdIsEmail", false);
	}

	public boolean getSavePassword()
	{
		return getBoolean("savePassword", false);
	}

	public boolean getSecureJS()
	{
		// Once set, the override applies even over an admin-stored "secureJS".
		return mSecureJS != null ? mSecureJS : getBoolean("secureJS", false);
	}

	/**
	 * Overrides the setting "secureJS", as the compiler service's configuration asks.
	 */
	public void setSecureJS(boolean pSecureJS)
	{
		mSecureJS = pSecureJS;
	}

	public boolean getUseCSSGridLayout()
	{
		return getBoolean("useCSSGridLayout", true);
	}

	public boolean hasUserLookup()
	{
		return getBoolean("userLookup", true);
	}

	public boolean hasGroupLookup()
	{
		return getBoolean("groupLookup", true);
	}

	public boolean hasUserEmailLookup()
	{
		return getBoolean("userEmailLookup", true);
	}

	public boolean hasUserGroups()
	{
		return getBoolean("userGroups", true);
	}

	public boolean showFederatedUsers()
	{
		return getBoolean("showFederatedUsers", false);
	}

	public boolean isSkipVerifyUser()
	{
		return getBoolean("skipVerifyUser", false);
	}

	public boolean hideLogout()
	{
		return getBoolean("hideLogout", false);
	}

	public boolean isBluemix()
	{
		return getBoolean("bluemix", false);
	}

	public boolean isCloud()
	{
		return getBoolean("cloud", false);
	}

	public boolean isDemoMode()
	{
		return getBoolean("demoMode", false);
	}

	public boolean isDomino()
	{
		return getBoolean("domino", false);
	}

	public boolean isExportDataWithEmails()
	{
		return getBoolean("exportDataWithEmails", true);
	}

	public boolean isIEMediaUseHTML5()
	{
		return getBoolean("ieMediaUseHTML5", true);
	}

	public boolean isProtectSensitiveActions()
	{
		return getBoolean("protectSensitiveActions", false);
	}

	public boolean isReauthInNewWindow()
	{
		return getBoolean("reauthInNewWindow", false);
	}

	public boolean isReauthOnFailedRequest()
	{
		return getBoolean("reauthOnFailedRequest", false);
	}

	public boolean isReturnErrorStacktrace()
	{
		return getBoolean("returnErrorStacktrace", false);
	}

	/**
	 * @return the elements that rich text may hold besides the standard safelist, comma-separated
	 */
	public String getRichTextAllowedTags()
	{
		return getString("richTextAllowedTags", null);
	}

	public boolean isMultiTenancyForSmartCloud()
	{
		// Read from the setting "multiTenancy", whose name differs from the method's.
		return getBoolean("multiTenancy", false);
	}

	public boolean isVisitorMode()
	{
		return getBoolean("visitorMode", false);
	}

	public boolean isXhtmlDocType()
	{
		return getBoolean("xhtmlDocType", false);
	}
}
