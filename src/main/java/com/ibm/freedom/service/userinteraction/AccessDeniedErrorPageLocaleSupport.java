package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Generates a map of NLS strings to be included in the access denied error page. Values in the map are
 * ordered groups of the form {messages{}}
 * 
 */
public class AccessDeniedErrorPageLocaleSupport extends LocalizedMapFactory {

	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		msgMap.put( "title", Messages.AccessDeniedErrorPageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		// Only the title is localized here; prompt, options, close and login are present but
		// empty, so lookups get "" rather than null or a missing key.
		msgMap.put( "prompt", "" );
		msgMap.put( "options", "" );
		msgMap.put( "close", "" );
		msgMap.put( "login", "" );
	}

}
