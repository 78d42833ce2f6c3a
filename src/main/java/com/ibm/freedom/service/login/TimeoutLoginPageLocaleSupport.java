package com.ibm.freedom.service.login;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Locale support for the timeout login page.
 */
public class TimeoutLoginPageLocaleSupport extends LocalizedMapFactory 
{
	/**
	 * Loads the localized messages of the timeout login page into the map.
	 * @param pRequestedLocale the locale that was requested.
	 * @param pActualLocale the actual locale returned.
	 * @param pMap the map to fill.
	 * @see com.ibm.freedom.util.i18n.LocalizedMapFactory#loadMap(ULocale, ULocale, Map)
	 */
	@Override
	protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap) {
		// Base entries first. The "messages" entry put next replaces any base value under that
		// key.
		super.loadMap(pRequestedLocale, pActualLocale, pMap);
		
		Map<String, String> messages = new HashMap<String, String>();
		pMap.put("messages", messages);
		
		// Only a title is provided. Unlike the login page's title, it is not passed through the
		// branding.
		messages.put("title", Messages.TimeoutLoginPageLocaleSupport_NON_CLF_PageTitle.toString(pActualLocale.toLocale()));
	}
}
