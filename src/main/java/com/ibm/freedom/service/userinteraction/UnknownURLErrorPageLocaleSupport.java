/*
 * Supplies the localized strings for an unknown URL error page: loadMap calls the base class, then
 * fills a "messages" map with title, prompt, options and tryAgain entries for the actual locale.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class UnknownURLErrorPageLocaleSupport extends LocalizedMapFactory {

	/**
	 * Constructor
	 */
	public UnknownURLErrorPageLocaleSupport() {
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
		// Called first so the base entries exist before "messages" is set; a base entry under that
		// same key would be replaced.
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		// NoDatabaseConnectionLocaleSupport reads these same title, options and tryAgain
		// constants, so changing them alters that page too.
		msgMap.put( "title", Messages.UnknownURLErrorPageLocaleSupport_NON_CLF_title.toString( pActualLocale.toLocale() ) );
		msgMap.put( "prompt", Messages.UnknownURLErrorPageLocaleSupport_NON_CLF_prompt.toString( pActualLocale.toLocale() ) );
		msgMap.put( "options", Messages.UnknownURLErrorPageLocaleSupport_NON_CLF_options.toString( pActualLocale.toLocale() ) );
		msgMap.put( "tryAgain", Messages.UnknownURLErrorPageLocaleSupport_NON_CLF_tryAgain.toString( pActualLocale.toLocale() ) );
	}

}
