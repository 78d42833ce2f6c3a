/*
 * Builds the localized text for the setup page shown to a user who is not an administrator. After
 * the base class fills pMap, a messages map is added holding the branded title, the
 * admin-user-needed notice and the logout label, each resolved for the actual locale rather than
 * the requested one.
 */
package com.ibm.form.nitro.endpoints.setup;

import com.ibm.form.nitro.service.config.Globals;
import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized messages for the non-admin setup page.
 * 
 * @see SetupPageLocaleSupport
 */
public class SetupNonAdminPageLocaleSupport extends LocalizedMapFactory
{
    @Override
    protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap)
    {
        super.loadMap(pRequestedLocale, pActualLocale, pMap);

        Map<String, String> messages = new HashMap<String, String>();
        // The nested map is put into pMap before it is filled; the entries added afterwards still
        // show up there because the same map object is referenced.
        pMap.put("messages", messages);
        messages.put("title", Globals.getBranding().brandString(Messages.AnonSetupPageLocaleSupport_NON_CLF_IBMFormsBuilder_Setup.toString(pActualLocale.toLocale())));
        messages.put("adminUser", Messages.SetupNonAdminPageLocaleSupport_NON_CLF_Admin_User_Needed.toString(pActualLocale.toLocale()));
        messages.put("logout", Messages.SetupNonAdminPageLocaleSupport_NON_CLF_Logout.toString(pActualLocale.toLocale()));
    }
}
