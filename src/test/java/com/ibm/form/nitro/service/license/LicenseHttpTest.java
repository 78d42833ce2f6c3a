package com.ibm.form.nitro.service.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Dictionary;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import com.ibm.form.nitro.platform.ProgramParts;
import com.ibm.form.nitro.platform.ProgramParts.MailServer;
import com.ibm.form.nitro.platform.RunningProgram;

/**
 * The licence timer with the licence server's stand-in in place, run by the test's own call:
 * the timer counts in hours, minutes and days, and this executor runs its retries every 50 ms and
 * ends the three days of retries after half a second.
 */
public class LicenseHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    @Test
    public void failedCheckMailsItsNoticeAndMarksTheLicenceFailedWhenRetriesEnd() throws Exception
    {
        Object standIn = ProgramParts.component("com.ibm.form.nitro.service.licensing.LicenseServerStandIn");
        Method activate = standIn.getClass().getDeclaredMethod("activate", java.util.Map.class);
        activate.setAccessible(true);
        // activate is not public, so it is called by reflection with only toEmailAddress, the
        // address the notice is later checked to go to.
        activate.invoke(standIn, Collections.singletonMap("toEmailAddress", "operator@localhost"));
        // The result starts good so the test can see it turn false when retries end.
        ProgramParts.call(standIn, "setLicenseResult", true);
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable pTask, long pDelay, long pPeriod, TimeUnit pUnit)
            {
                // Any fixed-rate schedule, whatever delay and unit it asks for, runs first after
                // 50 ms and then every 50 ms.
                return super.scheduleAtFixedRate(pTask, 50, 50, TimeUnit.MILLISECONDS);
            }

            @Override
            public ScheduledFuture<?> schedule(Runnable pTask, long pDelay, TimeUnit pUnit)
            {
                // Any one-shot schedule fires 500 ms after it is made, whatever delay it asks for.
                return super.schedule(pTask, 500, TimeUnit.MILLISECONDS);
            }
        };
        Configuration mailConfig = ((ConfigurationAdmin) ProgramParts.service(ConfigurationAdmin.class.getName()))
                .getConfiguration("ibm.nitro.SendMailService", null);
        // The settings at start are kept so finally can put them back.
        Dictionary<String, Object> mailAtStart = mailConfig.getProperties();
        try (MailServer mail = new MailServer())
        {
            // The port is the one the test's MailServer listens on.
            ProgramParts.configure("ibm.nitro.SendMailService", "mailConfig.mail_smtp_host", "127.0.0.1",
                    "mailConfig.mail_smtp_port", String.valueOf(mail.port()));
            // Configuration updates reach their service asynchronously in OSGi, so the test waits
            // before the mail service is used.
            Thread.sleep(500);
            Object timer = ProgramParts.component("com.ibm.form.nitro.service.license.LicenseTimerTask",
                    "setScheduledExecutorService", executor, "setLicensingManager", standIn,
                    "setModelFactory", ProgramParts.service("com.ibm.form.nitro.datastore.model.IDataStoreFactory"),
                    "setSendMailService", ProgramParts.service("com.ibm.form.nitro.service.email.SendMailService"));
            ((Runnable) timer).run();
            // The first run sends exactly one notice.
            assertEquals(1, mail.mMails.size());
            assertTrue(mail.mMails.get(0), mail.mMails.get(0).contains("To: operator@localhost"));
            // retries go on, still refused; the licence stays good until they end
            Thread.sleep(200);
            // After 200 ms, about four retries at 50 ms have run and the result is still good.
            assertEquals(true, ProgramParts.call(standIn, "getLicenseResult"));
            ((Runnable) timer).run();
            // 600 ms is past the 500 ms one-shot schedule, after which the result must be false.
            Thread.sleep(600);
            assertEquals(false, ProgramParts.call(standIn, "getLicenseResult"));
            // The count is still one, so the second run and the retries sent no further notice.
            assertEquals(1, mail.mMails.size());
        }
        finally
        {
            executor.shutdownNow();
            mailConfig.update(mailAtStart);
        }
    }
}
