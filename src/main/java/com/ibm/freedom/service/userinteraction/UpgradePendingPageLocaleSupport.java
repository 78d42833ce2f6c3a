/*
 * Supplies the localized title and default message for a page shown while an application upgrade
 * is in progress, nested under "messages" after the base class fills the map.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class UpgradePendingPageLocaleSupport extends LocalizedMapFactory {

	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		msgMap.put( "title", Messages.ApplicationUpgrader_NON_CLF_ApplicationUpgradeInProgress_Title.toString( pActualLocale.toLocale() ) );
		// Both lookups convert pActualLocale with toLocale(), since the message constants take a
		// java.util.Locale rather than a ULocale.
		msgMap.put( "defaultMessage", Messages.ApplicationUpgrader_NON_CLF_ApplicationUpgradeInProgress.toString( pActualLocale.toLocale() ) );
	}
}
