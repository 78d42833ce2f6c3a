package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Generates a map of NLS strings to be included in the guest access error page. Values in the map are
 * ordered groups of the form {messages{}}
 * 
 */
public class GuestAccessErrorPageLocaleSupport extends LocalizedMapFactory {

	/**
	 * Fills five keys under "messages", each resolved for pActualLocale, which must be non-null
	 * because toLocale() is called on it. AccessDeniedErrorPageLocaleSupport sets the same key
	 * names but leaves most of them empty.
	 */
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );
		
		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		msgMap.put( "title", Messages.GuestAccessErrorPageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		msgMap.put( "prompt", Messages.GuestAccessErrorPageLocaleSupport_NON_CLF_prompt.toString( pActualLocale.toLocale() ) );
		msgMap.put( "options", Messages.GuestAccessErrorPageLocaleSupport_NON_CLF_options.toString( pActualLocale.toLocale() ) );
		msgMap.put( "close", Messages.GuestAccessErrorPageLocaleSupport_NON_CLF_close.toString( pActualLocale.toLocale() ) );
		msgMap.put( "login", Messages.GuestAccessErrorPageLocaleSupport_NON_CLF_login.toString( pActualLocale.toLocale() ) );
	}

}
