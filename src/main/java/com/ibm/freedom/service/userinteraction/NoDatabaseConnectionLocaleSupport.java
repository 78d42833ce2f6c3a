/*
 * Builds localized strings for a page about a missing database connection: loadMap adds the base
 * entries, then a "messages" map that borrows the unknown URL page's title, options and tryAgain
 * texts and adds one "nodb" message.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class NoDatabaseConnectionLocaleSupport extends LocalizedMapFactory {

	/**
	 * Constructor
	 */
	public NoDatabaseConnectionLocaleSupport() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.freedom.util.i18n.LocalizedMapFactory#loadMap(com.ibm.icu.util.ULocale,
	 * com.ibm.icu.util.ULocale, java.util.Map)
	 */
	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		// Unlike UnknownURLErrorPageLocaleSupport, no "prompt" key is set, so this "messages" map
		// has four entries and no prompt.
		msgMap.put( "title", Messages.UnknownURLErrorPageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		msgMap.put( "options", Messages.UnknownURLErrorPageLocaleSupport_NON_CLF_options.toString( pActualLocale.toLocale() ) );
		msgMap.put( "tryAgain", Messages.UnknownURLErrorPageLocaleSupport_NON_CLF_tryAgain.toString( pActualLocale.toLocale() ) );
		msgMap.put( "nodb", Messages.NoDatabaseConnectionLocaleSupport_NON_CLF_Nodb.toString( pActualLocale.toLocale() ) );
	}

}
