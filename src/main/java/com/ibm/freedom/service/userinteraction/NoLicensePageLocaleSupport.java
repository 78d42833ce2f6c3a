/*
 * Provides the localized title and message for a no-license page, written into a "messages" map
 * added after the base class has loaded its entries.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class NoLicensePageLocaleSupport extends LocalizedMapFactory {

	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		msgMap.put( "title", Messages.NoLicensePageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		// The body text sits under the key "message", not "prompt" as in some sibling pages.
		msgMap.put( "message", Messages.NoLicensePageLocaleSupport_NON_CLF_message.toString( pActualLocale.toLocale() ) );
	}

}
