/*
 * Fills the map that the login page is rendered from, placing localized strings for the actual
 * locale into a nested map under the key "messages". The base factory's entries are loaded first.
 * The title runs through branding, the product name comes straight from branding, and the version
 * line is built from the version passed to the constructor. The legal line is a fixed string that
 * is the same for every locale.
 */
package com.ibm.freedom.service.login;

import com.ibm.form.nitro.service.config.Globals;
import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Version;

/**
 * Various localized strings for the login page.
 */
public class LoginPageLocaleSupport extends LocalizedMapFactory 
{
	/**
	 * Must not be null, since loadMap reads its major, minor and micro parts; the qualifier is
	 * never used.
	 */
	private Version mVersion;
	/**
	 * Not localized; the same text goes to every locale under the key "legal".
	 */
	protected static final String sCOPYRIGHT_TEXT = "(c) Copyright Example Corp. 2019-2025. All rights reserved.";

	/**
	 * Constructor with version
	 */
	public LoginPageLocaleSupport(Version pVersion)
	{
		mVersion = pVersion;
	}
	
	/**
	 * Loads the localized messages of the login page into the map.
	 * @param pRequestedLocale The locale that was requested
	 * @param pActualLocale The locale we actually supported
	 * @param pMap the map to fill.
	 * @see com.ibm.freedom.util.i18n.LocalizedMapFactory#loadMap(ULocale, ULocale, Map)
	 */
	@Override
	protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap) {
		// The base entries come first, so a "messages" entry from the base would be replaced by
		// the put below.
		super.loadMap(pRequestedLocale, pActualLocale, pMap);
		
		Map<String, String> messages = new HashMap<String, String>();
		// The nested map is stored before it is filled; the outer map holds the reference, so the
		// later puts show up through it.
		pMap.put("messages", messages);
		
		messages.put("title", Globals.getBranding().brandString(Messages.TomcatLoginPageLocaleSupport_NON_CLF_PageTitle.toString(pActualLocale.toLocale())));
		messages.put("productTitle", Globals.getBranding().getFullProductName());
		// Version 3.2.1 with any qualifier gives "3.2.1", which NLS.bind puts in place of {0} in
		// the localized template.
		messages.put("productVersion", NLS.bind(Messages.TomcatLoginPageLocaleSupport_NON_CLF_ProductVersion.toString(pActualLocale.toLocale()), new String [] {(mVersion.getMajor() + "." + mVersion.getMinor() + "." + mVersion.getMicro())}));
		messages.put("sessionExpired", Messages.TomcatLoginPageLocaleSupport_NON_CLF_SessionExpired.toString(pActualLocale.toLocale()));
		messages.put("reenterPassword", Messages.TomcatLoginPageLocaleSupport_NON_CLF_ReenterPassword.toString(pActualLocale.toLocale()));
		messages.put("userIDLabel", Messages.TomcatLoginPageLocaleSupport_NON_CLF_UserIDLabel.toString(pActualLocale.toLocale()));
		messages.put("userIDTitle", Messages.TomcatLoginPageLocaleSupport_NON_CLF_UserIDTitle.toString(pActualLocale.toLocale()));
		messages.put("noCookiesWarning", Messages.TomcatLoginPageLocaleSupport_NON_CLF_NoCookiesWarning.toString(pActualLocale.toLocale()));
		messages.put("passwordLabel", Messages.TomcatLoginPageLocaleSupport_NON_CLF_PasswordLabel.toString(pActualLocale.toLocale()));
		messages.put("passwordTitle", Messages.TomcatLoginPageLocaleSupport_NON_CLF_PasswordTitle.toString(pActualLocale.toLocale()));
		messages.put("errorLogin", Messages.TomcatLoginPageLocaleSupport_NON_CLF_ErrorLogin.toString(pActualLocale.toLocale()));
		messages.put("tryAgain", Messages.TomcatLoginPageLocaleSupport_NON_CLF_TryAgain.toString(pActualLocale.toLocale()));
		messages.put("login", Messages.TomcatLoginPageLocaleSupport_NON_CLF_Login.toString(pActualLocale.toLocale()));
		messages.put("cancel", Messages.TomcatLoginPageLocaleSupport_NON_CLF_Cancel.toString(pActualLocale.toLocale()));
		// These three keys are upper case, unlike the others, and are stored exactly as spelled.
		messages.put("BROWSER_NOT_SUPPORTED", Messages.TomcatLoginPageLocaleSupport_NON_CLF_BROWSER_NOT_SUPPORTED.toString(pActualLocale.toLocale()));
		messages.put("MOBILE_TABLET", Messages.TomcatLoginPageLocaleSupport_NON_CLF_MOBILE_TABLET.toString(pActualLocale.toLocale()));
		messages.put("WEB_BROWSERS", Messages.TomcatLoginPageLocaleSupport_NON_CLF_WEB_BROWSERS.toString(pActualLocale.toLocale()));
		messages.put("legal", sCOPYRIGHT_TEXT);
	}
}
