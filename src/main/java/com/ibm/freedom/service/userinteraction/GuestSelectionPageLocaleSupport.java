/*
 * Fills the template map for a page offering guest or user access: the base class contributes its
 * entries first, then loadMap adds a "messages" map whose five keys each hold a string localized
 * for pActualLocale.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class GuestSelectionPageLocaleSupport extends LocalizedMapFactory {

	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		// This runs before the "messages" put, so if the base class stored that key too, the map
		// built here replaces it.
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		msgMap.put( "title", Messages.GuestSelectionPageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		msgMap.put( "prompt", Messages.GuestSelectionPageLocaleSupport_NON_CLF_prompt.toString( pActualLocale.toLocale() ) );
		msgMap.put( "options", Messages.GuestSelectionPageLocaleSupport_NON_CLF_options.toString( pActualLocale.toLocale() ) );
		msgMap.put( "accessAsGuest", Messages.GuestSelectionPageLocaleSupport_NON_CLF_accessAsGuest.toString( pActualLocale.toLocale() ) );
		msgMap.put( "accessAsUser", Messages.GuestSelectionPageLocaleSupport_NON_CLF_accessAsUser.toString( pActualLocale.toLocale() ) );
	}

}
