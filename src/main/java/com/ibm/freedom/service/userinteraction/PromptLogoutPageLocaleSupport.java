/*
 * Builds the localized title, prompt and logout label for a page asking the user to log out,
 * placed in a "messages" map after the base class adds its own entries.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class PromptLogoutPageLocaleSupport extends LocalizedMapFactory {

	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		// All three strings use pActualLocale, so they share one language even when it differs
		// from the requested one.
		msgMap.put( "title", Messages.PromptLogoutPageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		msgMap.put( "prompt", Messages.PromptLogoutPageLocaleSupport_NON_CLF_prompt.toString( pActualLocale.toLocale() ) );
		msgMap.put( "logout", Messages.PromptLogoutPageLocaleSupport_NON_CLF_logout.toString( pActualLocale.toLocale() ) );
	}

}
