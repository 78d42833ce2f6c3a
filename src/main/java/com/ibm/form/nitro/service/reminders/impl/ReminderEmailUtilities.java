package com.ibm.form.nitro.service.reminders.impl;

import com.ibm.form.nitro.common.web.WebEncoding;
import com.ibm.form.nitro.datastore.model.IReminderRef;
import com.ibm.form.nitro.service.model.IRunningApplication;
import com.ibm.form.nitro.service.reminders.RemData;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.EmailUtils;
import com.ibm.freedom.util.GroovyUtils;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;
import com.ibm.freedom.util.steps.RichTextUtils;
import com.ibm.icu.util.ULocale;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReminderEmailUtilities {
  private static Log sLog = LogFactory.getLog(ReminderEmailUtilities.class);

  /**
   * Sends reminder emails.
   * 
   * @param pAppSource Application source
   * @param pRunningApplication Running application.
   * @param pRemRef Reminder reference data.
   * @param pRemData Reminder data.
   * @param pBo Business object.
   * @param pFormName Name of the app data form.
   * @param pLink Reminder email link.
   */
  public static void sendReminderMail(ApplicationSource pAppSource,
      IRunningApplication pRunningApplication, IReminderRef pRemRef, RemData pRemData,
      Map<String, Object> pBo, String pFormName, String pLink) {

    // The map must hold daysUntilDue as a Long. Unboxing throws NullPointerException if the key is
    // absent, and the cast throws ClassCastException for any other type, such as Integer.
    long daysUntilDue = (Long) pBo.get("daysUntilDue");

    // Determine locale first
    String langTag = (pAppSource.getLang() == null) ? java.util.Locale.getDefault().toLanguageTag() : 
                                                      pAppSource.getLang();
    // With no application language, the JVM default locale's tag is used. minimizeSubtags strips
    // likely subtags, so for example "en-Latn-US" becomes "en" before conversion to a Locale.
    Locale locale = ULocale.minimizeSubtags(ULocale.forLanguageTag(langTag)).toLocale();

    // Get to, subject and body according to daysUntilDue
    RemData.Content reminderContent = pRemData.getDueContent();
    RemData.Content pastDueContent = pRemData.getPastDueContent();

    // Read before branching because the past-due branches fall back to the due recipient.
    String reminderTo = (reminderContent != null) ? reminderContent.getTo() : null;
    String to = null;
    String subject = null;
    String body = null;
    
    // Zero means due today and is still treated as a reminder, not past due.
    if (daysUntilDue >= 0) { // not yet past due
      // Without due content, to stays null and the warning branch below runs.
      if (reminderContent != null) { // if customer has provided reminder email details
        String reminderSubject = reminderContent.getSubject();
        String reminderBody = reminderContent.getBody();

        to = reminderTo;
        subject = reminderSubject != null && !reminderSubject.isEmpty() ? 
                     reminderSubject : formatDefaultAnchor("auto-generate-reminder-subject", locale);  
        body = reminderBody != null && !reminderBody.isEmpty() ? 
                  reminderBody : formatDefaultAnchor("auto-generate-reminder-body", locale);
      }
    } else { // daysUntilDue < 0 is pastDue case
      if (pastDueContent != null) { // if customer has provided pastDue email details
        String pastDueTo = pastDueContent.getTo();
        String pastDueSubject = pastDueContent.getSubject();
        String pastDueBody = pastDueContent.getBody();

        // Each field falls back independently. A blank past-due recipient falls back to the due
        // recipient, while a blank subject or body falls back to the past-due anchor.
        to = (pastDueTo != null && !pastDueTo.isEmpty()) ? pastDueTo : reminderTo;
        subject = pastDueSubject != null && !pastDueSubject.isEmpty() ? 
                     pastDueSubject : formatDefaultAnchor("auto-generate-pastdue-subject", locale);  
        body = pastDueBody != null && !pastDueBody.isEmpty() ? 
                  pastDueBody : formatDefaultAnchor("auto-generate-pastdue-body", locale);
      } else if (reminderTo != null) { // else use reminder recepient value
        to = reminderTo;
        subject = formatDefaultAnchor("auto-generate-pastdue-subject", locale);
        body = formatDefaultAnchor("auto-generate-pastdue-body", locale); 
      }
    }
    
    // Both null and empty recipients lead to the warning, so no mail is attempted without an
    // address.
    if (to != null && !to.isEmpty()) {
      String appName = pAppSource.getLabel();

      subject = RichTextUtils.processSubject(subject, pAppSource, pBo, 
                  getAutoGenSubject(locale, appName, daysUntilDue));
      body = RichTextUtils.processBodyHtml(body, pAppSource, pBo, 
                  getAutoGenContent(locale, appName, daysUntilDue, pLink));

      EmailUtils.sendReminderMail(to, subject, body, pBo, pRunningApplication,
          pAppSource, pFormName, locale, pLink);
    } else {
      
      // The reminder reference is used here only to identify the app, form, stage and record in
      // the log message.
      sLog.warn(new LocalizedStringDelegator(Messages.ReminderEmail_CLFNI000350W_MessageNotSent, 
          new Object[]{pRemRef.getAppId(), pFormName, pRemRef.getCurrentStage(), pRemRef.getRecordUUID()}));
    }
  }

  /**
   * Builds the subject of the email based on days until due.
   */
  private static String getAutoGenSubject(Locale locale, String pAppName, long pDaysUntilDue) {
    String retVal;
    if (pDaysUntilDue < 0) {
      retVal = getAutoGenPastDueSubject(locale, pAppName);
    } else {
      retVal = getAutoGenReminderSubject(locale, pAppName, pDaysUntilDue);
    }
    return retVal;
  }

  /**
   * Builds the subject of the reminder email based on days until due.
   */
  private static String getAutoGenReminderSubject(Locale locale, String pAppName, long pDaysUntilDue) {

    // The app name is HTML-escaped before it is placed into the localized subject text.
    String appnameSafe = WebEncoding.escapeHtmlBasic(pAppName);

    LocalizedString ls;
    // Chooses the wording by day count: 0 gives the "today" message, 1 the one-day message, and
    // for example 5 gives the general message with "5" as the second argument.
    if (pDaysUntilDue == 0) {
      // Due today
      ls = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderSubjectToday,
          new Object[]{appnameSafe});
    } else if (pDaysUntilDue == 1) {
      // Due in 1 day
      ls = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderSubjectOneDay,
          new Object[]{appnameSafe});
    } else {
      // Due in 2+ days
      ls = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderSubject,
          new Object[]{appnameSafe, Long.toString(pDaysUntilDue)});
    }

    return ls.toString(locale);
  }

  /**
   * Builds the subject of the past due email.
   */
  private static String getAutoGenPastDueSubject(Locale locale, String pAppName) {

    // The same message key serves as the past-due body, but here it gets the escaped plain app
    // name instead of a link anchor.
    LocalizedString ls = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderPastDue,
        new Object[]{WebEncoding.escapeHtmlBasic(pAppName)});

    return ls.toString(locale);
  }

  /**
   * Builds the auto-generated reminder content based on days until due.
   */
  private static String getAutoGenContent(Locale locale, String pAppName, long pDaysUntilDue, String pUrl) {
    if (pDaysUntilDue < 0) {
      return getAutoGenPastDueContent(locale, pAppName, pUrl);
    } else {
      return getAutoGenReminderContent(locale, pAppName, pDaysUntilDue, pUrl);
    }
  }

  /**
   * Builds the content of the reminder email based on days until due.
   */
  private static String getAutoGenReminderContent(Locale locale, String pAppName, long pDaysUntilDue, String pUrl) {

    // 1st part of message: link to the application
    LocalizedString ls1 = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderBodyPt1,
        new Object[]{formatLinkAnchor(pAppName, pUrl)});

    // 2nd part of message: Due date
    LocalizedString ls2;
    // The first part (the app link) is fixed. Only this second part varies, following the same 0 /
    // 1 / other split as the reminder subject.
    if (pDaysUntilDue == 0) {
      // Due by today
      ls2 = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderBodyPt2Today, null);
    } else if (pDaysUntilDue == 1) {
      // Due in 1 day
      ls2 = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderBodyPt2OneDay, null);
    } else {
      // Due in 2+ days
      ls2 = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderBodyPt2, new Object[]{Long.toString(pDaysUntilDue)});
    }

    // The keys message1 and message2 are the names the ReminderContent template binds to.
    Map<String, Object> bindings = new HashMap<String, Object>();
    bindings.put("message1", ls1.toString(locale));
    bindings.put("message2", ls2.toString(locale));

    String templateResult = "";
    // Any template failure is rethrown wrapped in ServicesPlatformException, so the empty initial
    // value is never returned.
    try {
      templateResult = GroovyUtils.getTemplateResults("ReminderContent.tmpl", bindings, "com/ibm/form/nitro/service/reminders/templates/");
    } catch (Exception ex) {
      throw new ServicesPlatformException(ex);
    }
    return templateResult;
  }

  /**
   * Builds the content of the past due email.
   */
  private static String getAutoGenPastDueContent(Locale locale, String pAppName, String pURL) {

    LocalizedString ls = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_AutoGenReminderPastDue,
        new Object[]{formatLinkAnchor(pAppName, pURL)});

    Map<String, Object> bindings = new HashMap<String, Object>();
    bindings.put("message", ls.toString(locale));

    String templateResult = "";
    try {
      templateResult = GroovyUtils.getTemplateResults("PastDueContent.tmpl", bindings, "com/ibm/form/nitro/service/reminders/templates/");
    } catch (Exception ex) {
      throw new ServicesPlatformException(ex);
    }
    return templateResult;
  }

  /**
   * Wraps an already built body, inserted as given, in the container template together with the
   * link and a localized open-button label.
   */
  public static String getWholeReminderHTML(Locale locale, String pBody, String pURL) {
    LocalizedString ls = new LocalizedStringDelegator(Messages.ReminderEmail_NON_CLF_OpenButtonLabel, null);
    String openLabel = ls.toString(locale);

    Map<String, Object> bindings = new HashMap<String, Object>();
    bindings.put("link", pURL);
    bindings.put("openLabel", openLabel);
    bindings.put("contents", pBody);

    String templateResult = "";
    try {
      templateResult = GroovyUtils.getTemplateResults("ReminderContainer.tmpl", bindings, "com/ibm/form/nitro/service/reminders/templates/");
    } catch (Exception ex) {
      throw new ServicesPlatformException(ex);
    }
    // Removes every tab from the rendered output, including any tabs inside the supplied body.
    return templateResult.replace("\t", "");
  }

  /**
   * Formats the default string as a field markup anchor inside a paragraph.
   */
  private static String formatDefaultAnchor(String pId, Locale pLocale) {
    // In this MessageFormat pattern, {0} is the predefined id, {1} the title and {2} the visible
    // text. For "auto-generate-reminder-subject", nid becomes
    // "_nitropredefineduid.auto-generate-reminder-subject".
    String defaultAnchor = "<p><a class=\"nitro-field-markup\" contenteditable=\"false\" nid=\"_nitropredefineduid.{0}\" title=\"{1}\">{2}</a></p>";

    String lsString = "Auto-Generated";

    return MessageFormat.format(defaultAnchor,
        pId,
        lsString,
        "{" + lsString + "}");
  }

  /**
   * Formats an anchor text surrounded by link tags.
   */
  private static String formatLinkAnchor(String pAppName, String pURL) {
    String anchorStr = "<a href=\"{0}\" style=\"color:#01539B;text-decoration:none;\" title=\"{1}\">{2}</a>";

    // The app name is escaped twice in different ways: attribute escaping for the title and basic
    // escaping for the link text. The URL is inserted as given.
    String attribute = WebEncoding.escapeHtmlAttribute(pAppName);
    String text = WebEncoding.escapeHtmlBasic(pAppName);

    return MessageFormat.format(anchorStr, pURL, attribute, text);
  }
}
