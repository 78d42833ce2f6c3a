/*
 * Produces the localized title and prompt for an invalid invited code page, on top of whatever the
 * base class loads into the shared map.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class InvalidInvitedCodePageLocaleSupport extends LocalizedMapFactory {

	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		// Only pActualLocale picks the text; pRequestedLocale reaches the base class but selects
		// nothing here.
		msgMap.put( "title", Messages.InvalidInvitedCodePageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		msgMap.put( "prompt", Messages.InvalidInvitedCodePageLocaleSupport_NON_CLF_prompt.toString( pActualLocale.toLocale() ) );
	}

}
