/*
 * Holds the product names, replaces name tokens in texts, and exports the names as JSON through
 * the shared Gson instance.
 */
package com.ibm.form.nitro.service.config;

import com.ibm.form.nitro.service.config.gson.GsonStore;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The product's names. Texts name the product through the tokens "{productName}" and
 * "{fullProductName}", which brandString replaces.
 */
public class Branding
{
	private final String mName;

	private final String mFullProductName;

	private final String mModel;

	/**
	 * @param pName the short product name
	 * @param pFullProductName the full product name
	 * @param pModel the product model, the prefix of the product icon's name
	 */
	public Branding(String pName, String pFullProductName, String pModel)
	{
		mName = pName;
		mFullProductName = pFullProductName;
		mModel = pModel;
	}

	public String getName()
	{
		return mName;
	}

	public String getFullProductName()
	{
		return mFullProductName;
	}

	public String getModel()
	{
		return mModel;
	}

	/**
	 * @return the text with the product name tokens replaced
	 */
	public String brandString(String pText)
	{
		// The two tokens differ in case, so neither replacement touches the other. Example: with
		// name "Forms", "Welcome to {productName}" becomes "Welcome to Forms".
		return pText == null ? null
				: pText.replace("{fullProductName}", mFullProductName).replace("{productName}", mName);
	}

	/**
	 * @return the message's text in the server's locale, with the product name tokens replaced
	 */
	public LocalizedString brandLocalizedStringAsApp(LocalizedString pMessage)
	{
		// The message is resolved to the server's locale before branding, so the result wraps one
		// fixed string.
		return new LocalizedString(brandString(pMessage.toStringAsApp()));
	}

	/**
	 * @return the names as a JSON object with the members name, fullProductName and model
	 */
	public String getJSONString()
	{
		// LinkedHashMap keeps the JSON members in the order name, fullProductName, model.
		Map<String, String> names = new LinkedHashMap<String, String>();
		names.put("name", mName);
		names.put("fullProductName", mFullProductName);
		names.put("model", mModel);
		return GsonStore.GSON.toJson(names);
	}
}
