/*
 * Holds one default-configured Gson instance, shared by all configuration parsing; a Gson instance
 * is thread-safe, so one instance suffices.
 */
package com.ibm.form.nitro.service.config.gson;

import com.google.gson.Gson;

/**
 * The shared Gson instance that reads and writes the configuration's JSON.
 */
public final class GsonStore
{
	public static final Gson GSON = new Gson();

	private GsonStore()
	{
	}
}
