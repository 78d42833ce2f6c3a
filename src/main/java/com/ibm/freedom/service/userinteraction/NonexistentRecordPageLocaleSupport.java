/*
 * Supplies the localized title and message for a page reporting a record that does not exist,
 * nested under "messages" after the base class fills the map.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class NonexistentRecordPageLocaleSupport extends LocalizedMapFactory {

	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		// Both texts come from the SubmissionRecordDoesNotExist message group, resolved in the
		// actual locale via toLocale().
		msgMap.put( "title", Messages.SubmissionRecordDoesNotExist_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		msgMap.put( "message", Messages.SubmissionRecordDoesNotExist_NON_CLF_message.toString( pActualLocale.toLocale() ) );
	}

}
