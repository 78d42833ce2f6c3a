/*
 * Checks the reminder service in the running program: one test reads a private flag of the refresh
 * queue by reflection; the other deploys an application whose review stage has reminders, creates
 * a record due tomorrow, writes its reminder reference row by SQL and runs the reminder task by
 * hand. The task is built by reflection from the program's class loader with the services the
 * program holds. The server URI setting is put before the run and cleared in finally, and the mail
 * server on the program's SMTP port is open only for the run.
 */
package com.ibm.form.nitro.service.reminders;

import static com.ibm.form.nitro.endpoints.data.RecordsApplication.bytes;
import static com.ibm.form.nitro.platform.RunningProgram.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.form.nitro.endpoints.admin.AdminHttpTest;
import com.ibm.form.nitro.endpoints.data.RecordsApplication;
import com.ibm.form.nitro.platform.ProgramParts;
import com.ibm.form.nitro.platform.ProgramParts.MailServer;
import com.ibm.form.nitro.platform.RunningProgram;

/**
 * Reminders: the reminder service is initialized once its settings are ready, and the reminder
 * task mails the reminder of a record whose entry the Domino host wrote.
 */
public class ReminderHttpTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        RunningProgram.start();
    }

    @Test
    public void theRefreshQueueIsToldThatTheReminderServiceIsInitialized() throws Exception
    {
        // The service registers with settings that were ready before it, the queue with the service once
        // that was initialized
        Object queue = ProgramParts.service("com.ibm.form.nitro.service.IReminderAppRefreshQueue");
        // The flag is private, so it is read by reflection under its exact name.
        Field initialized = queue.getClass().getDeclaredField("mRminderServiceInitialized");
        initialized.setAccessible(true);
        assertTrue((Boolean) initialized.get(queue));
    }

    @Test
    public void theReminderOfARecordDueTomorrowIsMailed() throws Exception
    {
        // The task, run by the test's own call
        String app = UUID.randomUUID().toString();
        // The match includes newlines and indentation of the template, so the reminders block goes
        // at the end of the state before ST_Done only if that layout is exact; otherwise replace
        // leaves the source unchanged and no reminder is configured.
        RecordsApplication.deploy(app, pSource -> pSource.replace("</stateAction>\n        </state>\n        <state id=\"ST_Done\"",
                "</stateAction><reminders enabled=\"true\" timeOfDay=\"08:00\" timeZone=\"UTC\" workingDays=\"calendarDays\">"
                + "<dueDate type=\"fieldValue\" value=\"dueDate\"/><dueContent><to>owner@example.com</to><subject>Request due soon</subject>"
                + "<body>Please close it</body></dueContent></reminders>\n        </state>\n        <state id=\"ST_Done\""));
        // Tomorrow is taken in UTC, the time zone the reminder settings name.
        LocalDate due = LocalDate.now(ZoneOffset.UTC).plusDays(1);
        // The record is submitted with pressedButton submit, and its uid is read from the JSON
        // answer.
        String record = RecordsApplication.json(send("POST", "/secure/org/data/" + app + "/Request", "admin", "application/json",
                bytes("{\"summary\":\"Reminded\",\"amount\":5,\"dueDate\":\"" + due + "\",\"pressedButton\":\"submit\"}"))).get("uid").getAsString();
        // the entry that the Domino host writes for a record in a stage with reminders, to be checked now
        ProgramParts.sql("INSERT INTO FREEDOM.REMINDER_REFS (ORG_ID, APP_ID, FORM_ID, RECORD_UUID, CURRENT_STAGE, PREVIOUS_STAGE, STAGE_UPDATED_TIME,"
                + " NEXT_CHECK_TIME, META_DUE_DATE, META_DUE_DATE_TYPE, META_FIELD_NAME, META_WORKING_DAYS) VALUES ('1', ?, 'fa000001', ?, 'ST_Review',"
                + " 'ST_Review', ?, ?, ?, 'fieldValue', 'dueDate', 'calendarDays')", app, record, new Timestamp(System.currentTimeMillis()),
                new Timestamp(System.currentTimeMillis() - 60000), ZonedDateTime.of(due.atTime(8, 0), ZoneOffset.UTC).toString());
        // The implementation class is loaded through the program's class loader, and its first
        // constructor takes the five services in this order.
        Class<?> type = ProgramParts.program().loadClass("com.ibm.form.nitro.service.reminders.impl.ReminderTaskAuthorMode");
        Runnable task = (Runnable) type.getConstructors()[0].newInstance(ProgramParts.service("com.ibm.form.nitro.service.data.IApplicationHandlerLocator"),
                ProgramParts.service("com.ibm.form.nitro.datastore.model.IDataStoreFactory"), ProgramParts.service(IReminderService.class.getName()),
                ProgramParts.service("com.ibm.form.nitro.service.config.IRemindersSettings"),
                ProgramParts.service("com.ibm.form.nitro.service.config.NitroConfig"));
        // The server URI is set for the run and cleared in finally by putting empty settings.
        assertEquals(200, AdminHttpTest.putSettings("\"serverURI\":\"http://localhost:8080\"").mStatus);
        try (MailServer mail = new MailServer(RunningProgram.sSmtpPort))
        {
            task.run();
            String sent = mail.next();
            // The null check covers next returning no mail.
            assertTrue(sent, sent != null && sent.contains("RCPT TO:<owner@example.com>") && sent.contains("Subject: Request due soon")
                    && sent.contains("Please close it"));
        }
        finally
        {
            AdminHttpTest.putSettings("");
        }
    }
}
