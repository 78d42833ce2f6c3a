package com.ibm.form.nitro.service.config;

import com.ibm.form.nitro.datastore.model.IStoredPropertyData;
import com.ibm.form.nitro.service.config.gson.GsonStore;
import com.ibm.form.nitro.service.model.impl.RootModelImpl;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * The configuration that administrators store through the admin configuration page: a JSON
 * document ("data") with the time and author of its last change, kept in the stored properties
 * under the namespace "config". Its member "settings" holds server settings by name, which take
 * precedence over the settings file. Its setting "dailyInfo" is handed on to the daily info page
 * (the configuration "ibm.nitro.InfoEntryPoint" of the Configuration Admin service).
 */
public class ConfigDBSettings
{
	private static final String sNAMESPACE = "config";

	private static final String sINFO_PID = "ibm.nitro.InfoEntryPoint";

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
			cache(values, false);
		}
		return values.isEmpty() ? null : values;
	}

	private void cache(Map<String, String> pValues, boolean pChanged)
	{
		String data = pValues.get("data");
		JsonObject settings = null;
		if (data != null && !data.trim().isEmpty())
		{
			JsonElement element = GsonStore.GSON.fromJson(data, JsonObject.class).get("settings");
			settings = element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
		}
		mSettings = settings;
		mValues = pValues;
		JsonElement dailyInfo = settings == null ? null : settings.get("dailyInfo");
		// A change hands on the daily info it holds, or none; a first read only one that is stored.
		if (pChanged || dailyInfo != null && !dailyInfo.isJsonNull())
		{
			handOnDailyInfo(dailyInfo == null || dailyInfo.isJsonNull() ? "" : dailyInfo.getAsString());
		}
	}

	private static void handOnDailyInfo(String pDailyInfo)
	{
		Bundle bundle = FrameworkUtil.getBundle(ConfigDBSettings.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		ServiceReference<ConfigurationAdmin> reference = context == null ? null
				: context.getServiceReference(ConfigurationAdmin.class);
		if (reference == null)
		{
			return;
		}
		try
		{
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put("dailyInfo", pDailyInfo);
			context.getService(reference).getConfiguration(sINFO_PID, null).update(properties);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
		finally
		{
			context.ungetService(reference);
		}
	}

	/**
	 * Stores the configuration and commits it.
	 */
	public void setAllConfigValues(String pData, Date pLastUpdated, String pLastUpdatedBy)
	{
		IStoredPropertyData data = RootModelImpl.sDataStoreFactory.getStoredPropertyData();
		data.setValue(sNAMESPACE, "data", pData);
		data.setValue(sNAMESPACE, "lastUpdated", pLastUpdated.toInstant().toString());
		data.setValue(sNAMESPACE, "lastUpdatedBy", pLastUpdatedBy);
		RootModelImpl.sDataStoreFactory.commit();
		cache(data.getAllValues(sNAMESPACE), true);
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
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}
}
