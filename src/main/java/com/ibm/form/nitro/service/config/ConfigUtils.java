/*
 * Static helpers that feed the settings. They merge environment and system-property overrides into
 * configuration dictionaries, read user-provided credentials from VCAP_SERVICES, and build the
 * admin configuration document. Both generate methods end in toConfigJSONValue, which adds the
 * current catalog groups and descriptions to a Gson tree and reparses it into the SAJ model.
 * Nothing here keeps state, and every call reads the environment afresh.
 */
package com.ibm.form.nitro.service.config;

import com.ibm.form.nitro.service.config.NitroConfig.ConfigServiceCatalogGroup;
import com.ibm.form.nitro.service.config.NitroConfig.ConfigServiceDescription;
import com.ibm.form.nitro.service.config.gson.GsonStore;
import com.ibm.json.saj.JSONValue;
import com.ibm.json.saj.SajException;
import com.ibm.json.saj.parser.JSONParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.StringReader;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Helpers for settings: overrides from the environment, platform credentials and the documents
 * of the admin configuration page.
 */
public final class ConfigUtils
{
	private ConfigUtils()
	{
	}

	/**
	 * Adds to the properties the overrides that the environment sets for the configuration pid: a
	 * system property or an environment variable named "&lt;pid&gt;.&lt;key&gt;", or an
	 * environment variable with each '.' of that name replaced by '_'.
	 *
	 * @param pProperties the properties, or null when the configuration has none
	 * @return the merged properties; null when pProperties is null and the environment sets none
	 */
	public static Dictionary<String, Object> mergeEnvProps(Dictionary<String, Object> pProperties, String pPid)
	{
		Map<String, String> overrides = new HashMap<String, String>();
		// Example: pid "a.b" gives the prefix "a_b_", so the variable "a_b_port=8080" and the
		// variable "a.b.port" both yield the key "port".
		String envPrefix = pPid.replace('.', '_') + "_";
		// When two variables map to the same key, which one wins depends on the iteration order of
		// System.getenv().
		for (Map.Entry<String, String> entry : System.getenv().entrySet())
		{
			if (entry.getKey().startsWith(envPrefix))
			{
				// Only the prefix is converted: "a_b_max_size" gives "max_size", not "max.size".
				overrides.put(entry.getKey().substring(envPrefix.length()), entry.getValue());
			}
			else if (entry.getKey().startsWith(pPid + "."))
			{
				overrides.put(entry.getKey().substring(pPid.length() + 1), entry.getValue());
			}
		}
		// System properties are read after the environment, so they replace a variable with the
		// same key.
		for (String name : System.getProperties().stringPropertyNames())
		{
			if (name.startsWith(pPid + "."))
			{
				overrides.put(name.substring(pPid.length() + 1), System.getProperty(name));
			}
		}
		if (overrides.isEmpty())
		{
			// With nothing to merge, the given dictionary itself is returned, null included.
			return pProperties;
		}
		// Otherwise a new Hashtable is built and the caller's dictionary is left unchanged.
		// Override values are Strings even where the original value had another type.
		Dictionary<String, Object> merged = new Hashtable<String, Object>();
		if (pProperties != null)
		{
			for (java.util.Enumeration<String> keys = pProperties.keys(); keys.hasMoreElements();)
			{
				String key = keys.nextElement();
				merged.put(key, pProperties.get(key));
			}
		}
		for (Map.Entry<String, String> entry : overrides.entrySet())
		{
			// Overrides are put last, so they replace configured values with the same key.
			merged.put(entry.getKey(), entry.getValue());
		}
		return merged;
	}

	/**
	 * @param pServiceName the name of a user-provided service bound to the application
	 * @return its credentials from the platform's VCAP_SERVICES variable, or null when it has none
	 */
	public static Map<String, String> getVcapUserProvidedCredentials(String pServiceName)
	{
		String vcap = System.getenv("VCAP_SERVICES");
		if (vcap == null || vcap.trim().isEmpty())
		{
			return null;
		}
		// Only the "user-provided" array is searched. The first service with a matching name and
		// credentials wins, and a matching service without credentials is passed over.
		JsonElement services = GsonStore.GSON.fromJson(vcap, JsonObject.class).get("user-provided");
		if (services == null || !services.isJsonArray())
		{
			return null;
		}
		for (JsonElement service : services.getAsJsonArray())
		{
			JsonObject object = service.getAsJsonObject();
			if (object.has("name") && pServiceName.equals(object.get("name").getAsString()) && object.has("credentials"))
			{
				Map<String, String> credentials = new HashMap<String, String>();
				for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("credentials").entrySet())
				{
					// Example: credentials {"port":5432,"opts":{"a":1}} give "5432" for port and
					// the JSON text {"a":1} for opts.
					credentials.put(entry.getKey(), entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString()
							: entry.getValue().toString());
				}
				return credentials;
			}
		}
		return null;
	}

	/**
	 * @param pStoredData the stored configuration document
	 * @return the document with the current service catalogs, as the admin configuration page
	 *         shows it
	 */
	public static JSONValue generateConfigJSONValue(String pStoredData,
			Map<String, ConfigServiceCatalogGroup> pGroups, Map<String, ConfigServiceDescription> pDescriptions)
			throws SajException
	{
		// Roles, settings and any stored service authorizations in the stored document are kept as
		// they are.
		return toConfigJSONValue(GsonStore.GSON.fromJson(pStoredData, JsonObject.class), pGroups, pDescriptions);
	}

	/**
	 * @return the configuration document that applies when none is stored: the root administrator
	 *         in the AdministrativeUsers role, no settings and no service authorizations
	 */
	public static JSONValue generateDefaultConfigJSONValue(NitroConfig pConfig,
			Map<String, ConfigServiceCatalogGroup> pGroups, Map<String, ConfigServiceDescription> pDescriptions)
			throws SajException
	{
		JsonObject config = new JsonObject();
		JsonObject roles = new JsonObject();
		// Each role starts with empty user and group lists and anonymous off; only
		// UseApplicationsUsers admits every authenticated user.
		for (String roleName : new String[] { "AdministrativeUsers", "SuperAdminUsers", "EditApplicationsUsers",
				"UseApplicationsUsers" })
		{
			JsonObject role = new JsonObject();
			role.add("users", new com.google.gson.JsonArray());
			role.add("groups", new com.google.gson.JsonArray());
			role.addProperty("allAuthenticated", "UseApplicationsUsers".equals(roleName));
			role.addProperty("anonymous", false);
			roles.add(roleName, role);
		}
		// The root administrator is added only when one is configured, which leaves
		// AdministrativeUsers empty otherwise.
		if (pConfig.getRootAdminId() != null)
		{
			roles.getAsJsonObject("AdministrativeUsers").getAsJsonArray("users").add(pConfig.getRootAdminId());
		}
		config.add("roles", roles);
		config.add("settings", new JsonObject());
		return toConfigJSONValue(config, pGroups, pDescriptions);
	}

	private static JSONValue toConfigJSONValue(JsonObject pConfig, Map<String, ConfigServiceCatalogGroup> pGroups,
			Map<String, ConfigServiceDescription> pDescriptions) throws SajException
	{
		// A stored "services" member is changed in place. catalogGroups and descriptions are
		// always replaced with the current maps, so stored copies of them are never shown.
		JsonObject services = pConfig.has("services") ? pConfig.getAsJsonObject("services") : new JsonObject();
		JsonObject groups = new JsonObject();
		for (ConfigServiceCatalogGroup group : pGroups.values())
		{
			JsonObject value = new JsonObject();
			value.addProperty("name", group.getName());
			// Groups are keyed by id, and a later group with the same id replaces an earlier one.
			groups.add(group.getId(), value);
		}
		JsonObject descriptions = new JsonObject();
		for (ConfigServiceDescription description : pDescriptions.values())
		{
			JsonObject value = new JsonObject();
			value.addProperty("groupId", description.getGroupId());
			value.addProperty("catalogType", description.getCatalogType());
			value.addProperty("description", description.getDescription());
			descriptions.add(description.getId(), value);
		}
		services.add("catalogGroups", groups);
		services.add("descriptions", descriptions);
		// Stored authorizations are kept, and an empty "entries" object is added where none
		// exists, so the document always has one.
		JsonObject authorizations = services.has("serviceAuthorizations") ? services.getAsJsonObject("serviceAuthorizations")
				: new JsonObject();
		if (!authorizations.has("entries"))
		{
			authorizations.add("entries", new JsonObject());
		}
		services.add("serviceAuthorizations", authorizations);
		pConfig.add("services", services);
		// The Gson tree is written to text and parsed again to obtain the SAJ representation the
		// caller returns.
		return new JSONValue(new JSONParser(new StringReader(GsonStore.GSON.toJson(pConfig))).parse());
	}
}
