/*
 * Extends the inherited localized map with a nested "messages" map that holds four
 * JavaScript-related strings, each resolved for the actual locale. The warning text is also passed
 * through the global branding before it is stored.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.form.nitro.service.config.Globals;
import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

public class ApplicationLocaleSupport extends LocalizedMapFactory {
    @Override
    protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String,Object> pMap) {
        // The parent's entries are loaded first, so a "messages" key put there would be replaced
        // by the map stored below.
        super.loadMap(pRequestedLocale,pActualLocale,pMap);

        Map<String,String> aMessagesMap = new HashMap<String,String>();
        // The map is stored before it is filled, which works because the same instance is shared,
        // so the entries added next still appear under "messages".
        pMap.put("messages", aMessagesMap);

        aMessagesMap.put("javaScriptHeader", Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptHeader.toString(pActualLocale.toLocale()));
        aMessagesMap.put("javaScriptWarning", Globals.getBranding().brandString(Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptWarning.toString(pActualLocale.toLocale())));
        aMessagesMap.put("javaScriptRefresh", Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptRefresh.toString(pActualLocale.toLocale()));
        aMessagesMap.put("javaScriptBodyLabel", Messages.ApplicationLocaleSupport_NON_CLF_JavaScriptBodyLabel.toString(pActualLocale.toLocale()));
    }
}
