/*
 * Renders each listed page template and checks its output. For every row it builds the binding
 * from the LocaleSupport's English variables and renders the .tmpl file from its folder with
 * GroovyUtils. The rendered page must hold the expected message and a closing head tag. Unbound
 * variables render as empty text, so only the listed message is checked.
 */
package com.ibm.freedom.util.i18n;

import static org.junit.Assert.assertTrue;

import com.ibm.form.nitro.endpoints.credentials.BasicPageLocaleSupport;
import com.ibm.form.nitro.endpoints.setup.SetupNonAdminPageLocaleSupport;
import com.ibm.form.nitro.endpoints.setup.SetupPageLocaleSupport;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.freedom.service.ide.ManagerLocaleSupport;
import com.ibm.freedom.service.login.LoginPageLocaleSupport;
import com.ibm.freedom.service.userinteraction.NoLicensePageLocaleSupport;
import com.ibm.freedom.service.userinteraction.UnknownURLErrorPageLocaleSupport;
import com.ibm.freedom.util.GroovyUtils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.MapUtils;
import org.junit.Test;
import org.osgi.framework.Version;

/**
 * Renders the page templates with the localized text their LocaleSupport classes bind, as the
 * template entry points do.
 */
public class PageTemplatesTest
{
    @Test
    @SuppressWarnings("unchecked")
    public void pagesRenderTheirLocalizedText() throws Exception
    {
        // Each row holds the template folder, the template name without .tmpl, the LocaleSupport
        // whose variables are bound, and a message the page must show.
        Object[][] pages = {
            { "com/ibm/freedom/service/login/templates/", "index", new LoginPageLocaleSupport(new Version("1.0.0")), Messages.TomcatLoginPageLocaleSupport_NON_CLF_UserIDLabel },
            { "com/ibm/freedom/service/login/templates/", "badlogin", new LoginPageLocaleSupport(new Version("1.0.0")), Messages.TomcatLoginPageLocaleSupport_NON_CLF_ErrorLogin },
            { "com/ibm/freedom/service/userinteraction/templates/", "unknownurl", new UnknownURLErrorPageLocaleSupport(), Messages.UnknownURLErrorPageLocaleSupport_NON_CLF_prompt },
            { "com/ibm/freedom/service/userinteraction/templates/", "nolicense", new NoLicensePageLocaleSupport(), Messages.NoLicensePageLocaleSupport_NON_CLF_message },
            { "com/ibm/freedom/service/ide/templates/", "manager", new ManagerLocaleSupport(), Messages.ManagerPageLocaleSupport_NON_CLF_JavaScriptWarning },
            { "com/ibm/form/nitro/endpoints/setup/", "setup", new SetupPageLocaleSupport(), Messages.AnonSetupPageLocaleSupport_NON_CLF_Phase1_Description },
            { "com/ibm/form/nitro/endpoints/setup/", "setupNonAdmin", new SetupNonAdminPageLocaleSupport(), Messages.SetupNonAdminPageLocaleSupport_NON_CLF_Admin_User_Needed },
            { "com/ibm/form/nitro/endpoints/credentials/templates/", "basic", new BasicPageLocaleSupport(), Messages.BasicCredentialsProvider_NON_CLF_Authenticate },
        };
        for (Object[] page : pages)
        {
            // Copied into a new HashMap, so the puts below change only this copy.
            Map<String, Object> binding = new HashMap<String, Object>(((LocalizedMapFactory) page[2])
                    .getTemplateVariables(ULocale.ENGLISH, ULocale.ENGLISH).getVariables());
            // problems and endpoint are bound to empty maps, so templates that read them get an
            // empty collection rather than text.
            binding.put("problems", new TreeMap<String, Object>());
            binding.put("endpoint", new HashMap<String, String>());
            // lazyMap returns, and stores, an empty string for any variable the template reads but
            // that was never bound, so a missing variable does not stop rendering.
            String html = GroovyUtils.getTemplateResults(page[1] + ".tmpl",
                    MapUtils.lazyMap(binding, FactoryUtils.constantFactory("")), (String) page[0]);
            // The message text in English, the locale the variables were built for.
            String text = ((LocalizedString) page[3]).toString(Locale.ENGLISH);
            assertTrue(page[1] + " shows " + text, html.contains(text));
            // A closing head tag shows the whole page was rendered, not only the part holding the
            // message.
            assertTrue(page[1] + " has a head", html.contains("</head>"));
        }
    }
}
