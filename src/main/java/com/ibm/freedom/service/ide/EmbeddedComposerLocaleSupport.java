package com.ibm.freedom.service.ide;

import com.ibm.form.nitro.service.config.Globals;
import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic locale support for embedded composer page
 */
public class EmbeddedComposerLocaleSupport extends LocalizedMapFactory
{
    /**
     * Loads the localized messages of the embedded composer page into the map.
     * @param pRequestedLocale the locale that was requested.
     * @param pActualLocale the actual locale returned.
     * @param pMap the map to fill.
     * @see com.ibm.freedom.util.i18n.LocalizedMapFactory#loadMap(ULocale, ULocale, Map)
     */
    @Override
    protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap)
    {
        // Let the base class fill its entries first. The "messages" entry put next replaces any
        // base value under that key.
        super.loadMap(pRequestedLocale, pActualLocale, pMap);

        Map<String, String> messages = new HashMap<String, String>();
        pMap.put("messages", messages);

        messages.put("loading", Messages.EmbeddedComposerPageLocaleSupport_NON_CLF_Loading.toString(pActualLocale.toLocale()));
        // The title is the full product name from the branding, not a localized message, so it is
        // the same in every locale.
        messages.put("title", Globals.getBranding().getFullProductName());
        // The JavaScript header, warning and refresh texts reuse the manager page's messages.
        messages.put("javaScriptHeader", Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptHeader.toString(pActualLocale.toLocale()));
        messages.put("javaScriptWarning", Globals.getBranding().brandString(Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptWarning.toString(pActualLocale.toLocale())));
        messages.put("javaScriptRefresh", Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptRefresh.toString(pActualLocale.toLocale()));
    }
}
