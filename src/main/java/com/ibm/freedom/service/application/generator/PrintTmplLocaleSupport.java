/*
 * Extends the base localized map with a messages entry holding eight print template strings, each
 * resolved for the locale actually chosen rather than the requested one.
 */
package com.ibm.freedom.service.application.generator;

import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Support for localizing the print template messages.
 *
 */
public class PrintTmplLocaleSupport extends LocalizedMapFactory {

    public PrintTmplLocaleSupport() {
        super();
    }

    @Override
    protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale,
                           Map<String, Object> pMap) {
        // The base entries are loaded first, so a messages key put by the base would be replaced
        // here.
        super.loadMap(pRequestedLocale, pActualLocale, pMap);
        Map<String, String> messages = new HashMap<String, String>();
        // The inner map is stored before it is filled; it is the same object, so the entries put
        // below still appear under messages.
        pMap.put("messages", messages);
        // Using the actual locale keeps these strings in step with the rest of the map.
        Locale appLocale = pActualLocale.toLocale();
        messages.put("emailSubject",
                     Messages.PrintTemplate_NON_CLF_Email_Subject.toString(appLocale));
        messages.put("emailContent",
                     Messages.PrintTemplate_NON_CLF_Email_Content.toString(appLocale));
        messages.put("forwardForm", Messages.PrintTemplate_NON_CLF_Forward_Form.toString(appLocale));
        messages.put("editForm", Messages.PrintTemplate_NON_CLF_Edit_Form.toString(appLocale));
        messages.put("createdBy", Messages.PrintTemplate_NON_CLF_Created_By.toString(appLocale));
        messages.put("lastUpdated",
                     Messages.PrintTemplate_NON_CLF_Last_Updated.toString(appLocale));
        messages.put("printedBy", Messages.PrintTemplate_NON_CLF_Printed_By.toString(appLocale));
        messages.put("printDate", Messages.PrintTemplate_NON_CLF_Print_Date.toString(appLocale));
    }
}
