/*
 * Loads the "config" namespace on first use and caches the raw values and the parsed "settings"
 * object in volatile fields. setAllConfigValues writes the values, commits them and refreshes the
 * cache from the store. getSetting hands stored settings to configuration lookups and copes with a
 * store that cannot be read yet. There is no locking, so concurrent first loads may each read the
 * store and the last cache write stands.
 */
package com.ibm.form.nitro.service.config;

import com.ibm.form.nitro.datastore.model.IStoredPropertyData;
import com.ibm.form.nitro.service.config.gson.GsonStore;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Date;
import java.util.Map;

/**
 * The configuration that administrators store through the admin configuration page: a JSON
 * document ("data") with the time and author of its last change, kept in the stored properties
 * under the namespace "config". Its member "settings" holds server settings by name, which take
 * precedence over the settings file.
 */
public class ConfigDBSettings
{
	private static final String sNAMESPACE = "config";

	/**
	 * Null means not loaded yet; an empty map means loaded with nothing stored.
	 */
	private volatile Map<String, String> mValues;

	private volatile JsonObject mSettings;

	/**
	 * @return "data", "lastUpdated" and "lastUpdatedBy", or null when nothing is stored
	 */
	public Map<String, String> getAllConfigValues()
	{
		Map<String, String> values = mValues;
		if (values == null)
		{
			values = RootModelImpl.sDataStoreFactory.getStoredPropertyData().getAllValues(sNAMESPACE);
			cache(values);
		}
		// The empty map is cached too, so an empty store is read only once, but callers receive
		// null.
		return values.isEmpty() ? null : values;
	}

	private void cache(Map<String, String> pValues)
	{
		String data = pValues.get("data");
		JsonObject settings = null;
		// Blank data gives no settings, and a "settings" member that is not an object is ignored.
		if (data != null && !data.trim().isEmpty())
		{
			JsonElement element = GsonStore.GSON.fromJson(data, JsonObject.class).get("settings");
			settings = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
		}
		// mSettings is written before mValues, so a thread that sees mValues set also sees the
		// settings parsed from it.
		mSettings = settings;
		mValues = pValues;
	}

	/**
	 * Stores the configuration and commits it.
	 */
	public void setAllConfigValues(String pData, Date pLastUpdated, String pLastUpdatedBy)
	{
		IStoredPropertyData data = RootModelImpl.sDataStoreFactory.getStoredPropertyData();
		data.setValue(sNAMESPACE, "data", pData);
		// The time is stored as ISO-8601 instant text, which getLastUpdated reads back with
		// Instant.parse.
		data.setValue(sNAMESPACE, "lastUpdated", pLastUpdated.toInstant().toString());
		data.setValue(sNAMESPACE, "lastUpdatedBy", pLastUpdatedBy);
		RootModelImpl.sDataStoreFactory.commit();
		// The cache is reloaded from the store after the commit, so it holds everything in the
		// namespace, not only the three values just written.
		cache(data.getAllValues(sNAMESPACE));
	}

	/**
	 * @return the time of the last change, or the epoch when nothing is stored or the stored
	 *         properties cannot be read yet, as before setup
	 */
	public Date getLastUpdated()
	{
		Map<String, String> values;
		try
		{
			values = getAllConfigValues();
		}
		catch (RuntimeException ex)
		{
			// Any runtime failure reading the store gives the epoch instead of an exception.
			return new Date(0);
		}
		return values == null || values.get("lastUpdated") == null ? new Date(0)
				: Date.from(Instant.parse(values.get("lastUpdated")));
	}

	/**
	 * @return the stored server setting, or null when none is stored
	 */
	String getSetting(String pName)
	{
		// A load is tried only while nothing is cached and the factory exists; a failed load
		// leaves mValues null, so the next call tries again.
		if (mValues == null && RootModelImpl.sDataStoreFactory != null)
		{
			try
			{
				getAllConfigValues();
			}
			catch (RuntimeException ex)
			{
				// the stored properties cannot be read yet, as before setup; read them next time
				return null;
			}
		}
		JsonObject settings = mSettings;
		JsonElement value = settings == null ? null : settings.get(pName);
		// Primitives come back as their text and objects or arrays as JSON text. Example: {"x":5}
		// gives "5" for x, and {"x":[1,2]} gives "[1,2]".
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}
}
