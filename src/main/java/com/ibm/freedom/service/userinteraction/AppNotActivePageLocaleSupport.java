package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Generates a map of NLS strings to be included in the app inactive page. Values in the map are
 * ordered groups of the form {messages{}}
 * 
 */
public class AppNotActivePageLocaleSupport extends LocalizedMapFactory {

	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		// The superclass fills pMap first, so any "messages" entry it put there is replaced below.
		// Strings use pActualLocale, not the requested locale.
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		msgMap.put( "title", Messages.AppNotActivePageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		msgMap.put( "defaultAppInactiveMessage", Messages.AppNotActivePageLocaleSupport_NON_CLF_defaultMessage.toString( pActualLocale.toLocale() ) );
		
	}

}
