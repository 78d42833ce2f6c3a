/*
 * Supplies the localized strings for setup.html and is registered under the setup key by
 * SetupPhase1EntryPoint. loadMap lets the base class populate pMap first, then adds one messages
 * map. That map covers the title and setup description, the phase descriptions and navigation
 * labels, each setup step with its fix and retry buttons, and the application upgrade progress and
 * failure texts. Every value is resolved for the actual locale, not the requested one. Only the
 * title, the setup description and the restart notice pass through Globals branding before they
 * are stored.
 */
package com.ibm.form.nitro.endpoints.setup;

import com.ibm.form.nitro.service.config.Globals;
import com.ibm.freedom.util.i18n.LocalizedMapFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Only used by SetupPhase1EntryPoint.
 * 
 * @see SetupNonAdminPageLocaleSupport
 */
public class SetupPageLocaleSupport extends LocalizedMapFactory
{
    @Override
    protected void loadMap(ULocale pRequestedLocale, ULocale pActualLocale, Map<String, Object> pMap)
    {
        // Calling the base first keeps whatever entries it adds, although an entry it placed under
        // messages would be replaced by the put below.
        super.loadMap(pRequestedLocale, pActualLocale, pMap);

        // The keys in this map are what readers of the messages entry look up, so renaming a key
        // changes what a lookup under the old name finds.
        Map<String, String> messages = new HashMap<String, String>();
        pMap.put("messages", messages);
        
        messages.put("title", Globals.getBranding().brandString(Messages.AnonSetupPageLocaleSupport_NON_CLF_IBMFormsBuilder_Setup.toString(pActualLocale.toLocale())));
        messages.put("setupNeeded", Globals.getBranding().brandString(Messages.AnonSetupPageLocaleSupport_NON_CLF_Setup_Description.toString(pActualLocale.toLocale())));
        
        // phase1 and phase2 are the two stages that InternalSetupEntryPoint chooses between when
        // it answers with setupPhase1 or secure/org/setup.
        messages.put("phase1", Messages.AnonSetupPageLocaleSupport_NON_CLF_Phase1_Description.toString(pActualLocale.toLocale()));
        messages.put("phase2", Messages.AnonSetupPageLocaleSupport_NON_CLF_Phase2_Description.toString(pActualLocale.toLocale()));
        messages.put("jumpLabel", Messages.SetupPageLocaleSupport_NON_CLF_Move_To_Phase_2.toString(pActualLocale.toLocale()));
        messages.put("jumpToManagerLabel", Messages.SetupPageLocaleSupport_NON_CLF_Move_To_Manager_Button.toString(pActualLocale.toLocale()));
        messages.put("jumpDescription", Messages.SetupPageLocaleSupport_NON_CLF_No_Errors_Move_To_Phase_2.toString(pActualLocale.toLocale()));

        messages.put("mailSession", Messages.AnonSetupPageLocaleSupport_NON_CLF_Step1_Mail_Session.toString(pActualLocale.toLocale()));
        
        messages.put("dataSource", Messages.AnonSetupPageLocaleSupport_NON_CLF_Step2_Data_Source.toString(pActualLocale.toLocale()));
        messages.put("dataTables", Messages.AnonSetupPageLocaleSupport_NON_CLF_Step3_Data_Tables.toString(pActualLocale.toLocale()));
        // dataTablesFix and appVersionsFix resolve the same Fix button label message.
        messages.put("dataTablesFix", Messages.AnonSetupPageLocaleSupport_NON_CLF_Fix_Button_Label.toString(pActualLocale.toLocale()));
        
        messages.put("licenseServer", Messages.AnonSetupPageLocaleSupport_NON_CLF_Step_License_Server.toString(pActualLocale.toLocale()));
        messages.put("licenseServerRetry", Messages.AnonSetupPageLocaleSupport_NON_CLF_Try_Again_Button_Label.toString(pActualLocale.toLocale()));
        // serverRestart is branded, while the neighbouring step labels are stored as plain
        // localized text.
        messages.put("serverRestart", Globals.getBranding().brandString(Messages.AnonSetupPageLocaleSupport_NON_CLF_Restart_Server.toString(pActualLocale.toLocale())));
        messages.put("security", Messages.AnonSetupPageLocaleSupport_NON_CLF_Step4_Security.toString(pActualLocale.toLocale()));
        
        // Message keys used for initial display - initialize a working copy of all the keys
        messages.put("internalApps", Messages.SetupPageLocaleSupport_NON_CLF_Step1_5_InternalApplications.toString(pActualLocale.toLocale()));
        messages.put("internalAppVersionFailedApps", Messages.SetupPageLocaleSupport_NON_CLF_Step1_5_AppsFailedToInstall.toString(pActualLocale.toLocale()));
        
        // The appVersions keys cover the application version step: its heading, fix button,
        // upgrade started, failed to start, unable to update and failed-application texts.
        messages.put("appVersions", Messages.AnonSetupPageLocaleSupport_NON_CLF_Step1_App_Versions.toString(pActualLocale.toLocale()));
        messages.put("appVersionsFix", Messages.AnonSetupPageLocaleSupport_NON_CLF_Fix_Button_Label.toString(pActualLocale.toLocale()));
        messages.put("appVersionsUpgradeStarted", Messages.AnonSetupPageLocaleSupport_NON_CLF_App_Upgrade_Has_Started_Message.toString(pActualLocale.toLocale()));
        messages.put("appVersionsUpgradeFailed", Messages.AnonSetupPageLocaleSupport_NON_CLF_App_Upgrade_Failed_To_Start.toString(pActualLocale.toLocale()));
        messages.put("appVersionUpdateFail", Messages.SetupPageLocaleSupport_NON_CLF_Unable_To_Update.toString(pActualLocale.toLocale()));
        messages.put("appVersionFailedApps", Messages.SetupPageLocaleSupport_NON_CLF_Failed_To_Upgrade.toString(pActualLocale.toLocale()));
        
        // Appearance of app list on launching the manager before the applications complete upgrading
        messages.put("appVersionsLaunch", Messages.SetupPageLocaleSupport_NON_CLF_Launch_Manager.toString(pActualLocale.toLocale()));
        // Two variants of the upgrading-application label are stored, one with time and one
        // without, so either can be shown.
        messages.put("appVersionAppName", Messages.SetupPageLocaleSupport_NON_CLF_App_Versions_Upgrading.toString(pActualLocale.toLocale()));
        messages.put("appVersionAppNameWithTime", Messages.SetupPageLocaleSupport_NON_CLF_App_Versions_Upgrading_with_Time.toString(pActualLocale.toLocale()));
    }
}
