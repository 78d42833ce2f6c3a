/*
 * Routes each incoming event to up to three outputs chosen by configuration: an audit file, an
 * info log entry and a debug log entry. The updated callback resets its settings, applies the new
 * properties and turns each comma-separated topic list into a lowercase array. It then calls
 * setAuditLogger, which either switches the audit logger off or attaches a size-rotated file
 * handler. handleEvent compares the lowercased event topic with each list, where a list of exactly
 * "*" matches every topic, and for each match builds an EventInfo through getEventInfo and writes
 * its CSV row. The audit logger is static and shared by all instances, while the file handler
 * belongs to the instance.
 */
package com.ibm.form.builder.events;

import com.ibm.form.builder.service.events.DataEvent;
import com.ibm.form.builder.service.events.ErrorEvent;
import com.ibm.form.builder.service.events.Event;
import com.ibm.form.builder.service.events.IEventHandler;
import com.ibm.form.builder.service.events.RecordEvent;
import com.ibm.form.nitro.service.config.Globals;
import com.ibm.form.platform.service.common.util.PropertyUtils;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.logging.Log;
import com.ibm.form.platform.service.logging.LogFactory;
import com.ibm.freedom.util.i18n.localizedstring.nl.Messages;

import java.io.IOException;
import java.util.Dictionary;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.lang.ArrayUtils;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class EventHandler implements IEventHandler, ManagedService
{

    /**
     * Default maximum file size for rolling file appender is 5mb.
     */
    protected static String MAXIMUM_FILE_SIZE               = "5242880";

    /**
     * Number of files FileHandler rotates through; with 5, generations 0 to 4 exist.
     */
    protected static final int MAXIMUM_BACKUP_INDEX         = 5;

    /**
     * FileHandler replaces %g with the generation number, so the default yields /febEvents0.log up
     * to /febEvents4.log at the file system root.
     */
    protected static final String DEFALT_FILE_NAME          = "/febEvents%g.log";

    private static Log    sLog           = LogFactory.getLog(EventHandler.class);

    /**
     * Named after this class plus ".audit", so its level and handlers are set apart from sLog;
     * handleEvent writes the CSV rows to it.
     */
    private static Logger sAuditLogger   = Logger.getLogger(EventHandler.class.getCanonicalName() + ".audit");

    /**
     * Raw comma-separated topic list for the audit file; null means auditing is off and "*" means
     * every topic.
     */
    private String        mAuditLevelEvents        = null;

    private String        mAuditFileName           = null;

    private String        mAuditMaxFileSize        = null;

    private int           mAuditMaxBackupIndex;

    /**
     * Same form as the audit list, but matches are written to sLog at info level.
     */
    private String        mInfoLevelEvents         = null;

    /**
     * Same form as the audit list, but matches are written to sLog at debug level.
     */
    private String        mDebugLevelEvents        = null;

    /**
     * Created at most once per instance, the first time setAuditLogger finds auditing enabled.
     */
    private FileHandler   mRollingFileAppender     = null;

    /**
     * Lowercased entries split from mAuditLevelEvents; stays null whenever that string is null.
     */
    private String[]      mAuditEventArray         = null;

    private String[]      mInfoEventArray          = null;

    private String[]      mDebugEventArray         = null;

    @Override
    public void handleEvent(Event pEvent)
    {
        // Lowercased so the comparison is case-insensitive against the arrays, which updated also
        // lowercases.
        String eventTopic = pEvent.getTopic().toLowerCase();

        // The "*" test is on the raw string, so only a list of exactly "*" matches everything;
        // otherwise the topic must equal one entry, e.g. topic "form/create" matches the list
        // "Form/Create, form/delete".
        if ((mAuditLevelEvents != null) && (mAuditLevelEvents.equals("*") || ArrayUtils.contains(mAuditEventArray, eventTopic)))
        {
            // A fresh EventInfo is built for each level that matches, so one event can produce up
            // to three identical CSV rows.
            sAuditLogger.info(getEventInfo(pEvent).toCSVString());
        }

        // The message is looked up once per event, before checking whether the info or debug level
        // applies.
        LocalizedString infoMsg = Globals.getBranding().brandLocalizedStringAsApp(Messages.EventHandler_CLFNI0269I_EventInformation);

        if ((mInfoLevelEvents != null) && (mInfoLevelEvents.equals("*") || ArrayUtils.contains(mInfoEventArray, eventTopic)))
        {
            sLog.info(infoMsg, new String[]
            { getEventInfo(pEvent).toCSVString() });
        }

        if ((mDebugLevelEvents != null) && (mDebugLevelEvents.equals("*") || ArrayUtils.contains(mDebugEventArray, eventTopic)))
        {
            sLog.debug(infoMsg, new String[]
            { getEventInfo(pEvent).toCSVString() });
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void updated(Dictionary pProperties) throws ConfigurationException
    {
        // Fields are reset to defaults first so that values from a previous configuration are not
        // left in them before the new dictionary is applied.
        mAuditFileName = DEFALT_FILE_NAME;

        mAuditMaxFileSize = MAXIMUM_FILE_SIZE;

        mAuditMaxBackupIndex = MAXIMUM_BACKUP_INDEX;

        mAuditLevelEvents = null;

        mInfoLevelEvents = null;

        mDebugLevelEvents = null;

        mAuditEventArray = null;

        mInfoEventArray = null;

        mDebugEventArray = null;

        // Everything after this line reads the fields again, so what this call stores decides the
        // lists and the audit file settings.
        PropertyUtils.updateProperties(this, pProperties, null, null);

        if (mAuditLevelEvents != null)
        {
            // An empty list is treated like no list, which disables the level instead of splitting
            // "" into an array with one empty entry.
            if (mAuditLevelEvents.length() == 0)
            {
                mAuditLevelEvents = null;
            }
        }
        if (mInfoLevelEvents != null)
        {
            if (mInfoLevelEvents.length() == 0)
            {
                mInfoLevelEvents = null;
            }
        }
        if (mDebugLevelEvents != null)
        {
            if (mDebugLevelEvents.length() == 0)
            {
                mDebugLevelEvents = null;
            }
        }
        if (mAuditLevelEvents != null)
        {
            // Splits on commas with any surrounding whitespace: "Form/Create , record/Save"
            // becomes ["form/create", "record/save"]; spaces at the very start or end of the whole
            // string are kept.
            mAuditEventArray = mAuditLevelEvents.toLowerCase().split("\\s*,\\s*");
        }
        if (mInfoLevelEvents != null)
        {
            mInfoEventArray = mInfoLevelEvents.toLowerCase().split("\\s*,\\s*");
        }
        if (mDebugLevelEvents != null)
        {
            mDebugEventArray = mDebugLevelEvents.toLowerCase().split("\\s*,\\s*");
        }
        // Runs last so it sees the final audit list and file settings.
        setAuditLogger();
    }

    /**
     * Sets the audit logger to OFF when auditing is disabled and to INFO otherwise. An existing
     * file handler is reused as is, and switching to OFF leaves it attached while the level stops
     * records from reaching it.
     */
    protected void setAuditLogger()
    {

        if (mAuditLevelEvents == null)
        {
            sAuditLogger.setLevel(Level.OFF);
        }
        else
        {

            sAuditLogger.setLevel(Level.INFO);

            if (mRollingFileAppender == null)
            {
                // Parsed in base 10; a non-numeric size string throws NumberFormatException here,
                // before any file is opened.
                int maxBytes = Integer.valueOf(getAuditMaxFileSize(), 10);
                try
                {

                    // Rotates after maxBytes across getAuditMaxBackupIndex files, appending to an
                    // existing file instead of truncating it.
                    mRollingFileAppender = new FileHandler(getAuditFileName(), maxBytes, getAuditMaxBackupIndex(), true);
                    // Both methods return only the message and a line separator, so each audit
                    // line is exactly the CSV row with no timestamp or level prefix.
                    SimpleFormatter formatter = new SimpleFormatter()
                    {
                        @Override
                        public synchronized String format(LogRecord pRecord)
                        {
                            return String.format("%s%n", pRecord.getMessage());
                        }

                        @Override
                        public synchronized String formatMessage(LogRecord pRecord)
                        {
                            return String.format("%s%n", pRecord.getMessage());
                        }
                    };
                    mRollingFileAppender.setFormatter(formatter);
                    // Set before the handler is added to the logger, so every record it writes is
                    // encoded as UTF-8.
                    mRollingFileAppender.setEncoding("UTF-8");
                    sAuditLogger.addHandler(mRollingFileAppender);

                }
                catch (IOException ex)
                {
                    // Wrapped so the IOException can leave this method, which declares no checked
                    // exceptions.
                    throw new ServicesPlatformException(ex);
                }
            }
        }
    }

    /**
     * Adds subtype-specific fields to the common ones the EventInfo constructor takes. Record and
     * error events supply a record id and data events a data UID, all stored in the same record
     * column; error events also add their message, which toCSVString uses for topics containing
     * "/error/". Other events leave the form name and record columns empty.
     */
    protected EventInfo getEventInfo(Event pEvent)
    {
        EventInfo eventInfo = new EventInfo(pEvent);

        if (pEvent instanceof RecordEvent)
        {
            eventInfo.setFormName(((RecordEvent) pEvent).getFormName());
            eventInfo.setRecordUid(((RecordEvent) pEvent).getRecordId());
        }
        else if (pEvent instanceof DataEvent)
        {
            eventInfo.setFormName(((DataEvent) pEvent).getFormName());
            eventInfo.setRecordUid(((DataEvent) pEvent).getDataUID());
        }
        else if (pEvent instanceof ErrorEvent)
        {
            eventInfo.setFormName(((ErrorEvent) pEvent).getFormName());
            eventInfo.setRecordUid(((ErrorEvent) pEvent).getRecordId());
            eventInfo.setErrorMessage(((ErrorEvent) pEvent).getMessage());
        }
        return eventInfo;
    }

    // used by metatype configuration properties
    public void setAuditLevelEvents(String pAuditLevelEvents)
    {
        mAuditLevelEvents = pAuditLevelEvents;
    }

    public String getAuditLevelEvents()
    {
        return mAuditLevelEvents;
    }

    // used by metatype configuration properties
    public void setAuditFileName(String pAuditFileName)
    {
        mAuditFileName = pAuditFileName;
    }

    public String getAuditFileName()
    {
        return mAuditFileName;
    }

    // used by metatype configuration properties
    public void setAuditMaxFileSize(String pAuditMaxFileSize)
    {
        mAuditMaxFileSize = pAuditMaxFileSize;
    }

    public String getAuditMaxFileSize()
    {
        return mAuditMaxFileSize;
    }

    // used by metatype configuration properties
    public void setAuditMaxBackupIndex(int pAuditMaxBackupIndex)
    {
        mAuditMaxBackupIndex = pAuditMaxBackupIndex;
    }

    public int getAuditMaxBackupIndex()
    {
        return mAuditMaxBackupIndex;
    }

    // used by metatype configuration properties
    public void setInfoLevelEvents(String pInfoLevelEvents)
    {
        mInfoLevelEvents = pInfoLevelEvents;
    }

    public String getInfoLevelEvents()
    {
        return mInfoLevelEvents;
    }

    // used by metatype configuration properties
    public void setDebugLevelEvents(String pDebugLevelEvents)
    {
        mDebugLevelEvents = pDebugLevelEvents;
    }

    public String getDebugLevelEvents()
    {
        return mDebugLevelEvents;
    }
}
