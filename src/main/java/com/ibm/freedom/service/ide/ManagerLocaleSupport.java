package com.ibm.freedom.service.ide;

import com.ibm.form.nitro.service.config.Globals;
import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized strings for the manager page.
 */
public class ManagerLocaleSupport extends LocalizedMapFactory 
{
	 
	/**
	 * Loads the localized messages of the manager page into the map.
	 * @param pRequestedLocale the locale that was requested.
	 * @param pActualLocale the actual locale returned.
	 * @param pMap the map to fill.
	 * @see com.ibm.freedom.util.i18n.LocalizedMapFactory#loadMap(ULocale, ULocale, Map)
	 */
	@Override
	protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap) {
		// Base entries go in first. The "messages" entry put next replaces any base value under
		// that key.
		super.loadMap(pRequestedLocale, pActualLocale, pMap);
		
		Map<String, String> messages = new HashMap<String, String>();
		// Page code reads every string below under the "messages" key. The inner map is filled
		// after it is put, which works because the same map instance is stored.
		pMap.put("messages", messages);
		
		messages.put("loading", Messages.ManagerPageLocaleSupport_NON_CLF_Loading.toString(pActualLocale.toLocale()));
		// Only the title and the JavaScript warning pass through brandString. The other texts are
		// used as localized.
		messages.put("title", Globals.getBranding().brandString(Messages.ManagerPageLocaleSupport_NON_CLF_PageTitle.toString(pActualLocale.toLocale())));
		messages.put("javaScriptHeader", Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptHeader.toString(pActualLocale.toLocale()));
		messages.put("javaScriptWarning", Globals.getBranding().brandString(Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptWarning.toString(pActualLocale.toLocale())));
		messages.put("javaScriptRefresh", Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptRefresh.toString(pActualLocale.toLocale()));
		messages.put("javaScriptBodyLabel", Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptBodyLabel.toString(pActualLocale.toLocale()));
		messages.put("javaScriptMainLabel", Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptMainLabel.toString(pActualLocale.toLocale()));
	}
}
