/*
 * Supplies the localized strings for a sign-out page: loadMap runs the base class first, then adds
 * a "messages" map with a title and three status texts for signing out, signed out and failure,
 * each resolved in the actual locale.
 */
package com.ibm.freedom.service.userinteraction;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class CloudSignOutPageLocaleSupport extends LocalizedMapFactory {

	@Override
	protected void loadMap( ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap ) {
		super.loadMap( pRequestedLocale, pActualLocale, pMap );

		Map<String, String> msgMap = new HashMap<String, String>();
		pMap.put( "messages", msgMap );
		// The title comes from a logout label in another message group, not from a SignOutPage
		// constant.
		msgMap.put( "title", Messages.SetupNonAdminPageLocaleSupport_NON_CLF_Logout.toString( pActualLocale.toLocale() ) );
		msgMap.put( "signingOutMessage", Messages.SignOutPageLocaleSupport_NON_CLF_loggingOut.toString( pActualLocale.toLocale() ) );
		msgMap.put( "signedOutMessage", Messages.SignOutPageLocaleSupport_NON_CLF_loggedOut.toString( pActualLocale.toLocale() ) );
		msgMap.put( "signOutFailedMessage", Messages.SignOutPageLocaleSupport_NON_CLF_unableTologOut.toString( pActualLocale.toLocale() ) );
	}

}
