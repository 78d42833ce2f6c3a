/*
 * Fills the template map for a failed application upgrade page with a localized title and default
 * message under "messages", after the base class loads its part.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class UpgradeFailedPageLocaleSupport extends LocalizedMapFactory {

	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		msgMap.put( "title", Messages.ApplicationUpgrader_NON_CLF_ApplicationFailedToUpgrade_Title.toString( pActualLocale.toLocale() ) );
		// "defaultMessage" is the same key UpgradePendingPageLocaleSupport fills, there with the
		// in-progress text instead.
		msgMap.put( "defaultMessage", Messages.ApplicationUpgrader_NON_CLF_ApplicationFailedToUpgrade.toString( pActualLocale.toLocale() ) );
	}
}
