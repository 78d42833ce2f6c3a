/*
 * Holds the fields of one event as strings and renders them as one CSV row for the audit file and
 * the log messages. The Event constructor fills the common fields and the setters add form name,
 * record id and error message. toCSVString is called last to produce the row.
 */
package com.ibm.form.builder.events;

import com.ibm.form.builder.service.events.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.StringEscapeUtils;

public class EventInfo
{

    private String mEventTime     = null;

    private String mEventTopic    = null;

    private String mAppUid        = null;

    private String mAppName       = null;

    private String mUserId        = null;

    private String mUserEmail     = null;

    private String mFormName      = null;

    private String mRecordUid     = null;

    private String mErrorMessage  = null;

    /**
     * Stores the time as epoch milliseconds in decimal, not the UTC text form the other
     * constructor produces.
     */
    public EventInfo(Date pEventTime, String pEventTopic, String pAppUid,
            String pUserId)
    {
        mEventTime = Long.toString(pEventTime.getTime());
        mEventTopic = pEventTopic;
        mAppUid = pAppUid;
        mUserId = pUserId;
    }

    public EventInfo(Event pEvent)
    {
        // 'T' and 'Z' are literal characters in the pattern. The time itself is rendered in
        // UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mEventTime = dateFormat.format(pEvent.getEventTime());
        mEventTopic = pEvent.getTopic();
        if (pEvent.getApp() != null)
        {
            mAppUid = pEvent.getApp().getUid();
            // The label is preferred; if reading it throws, the name is tried, and if that also
            // throws the app name stays null and its column is empty.
            try
            {
                mAppName = pEvent.getApp().getLabel();
            }
            catch (Exception e)
            {
                try
                {
                    mAppName = pEvent.getApp().getName();
                }
                catch (Exception e1)
                {
                }
            }
        }
        if (pEvent.getUser() != null)
        {
            mUserId = pEvent.getUser().getUserId();
            mUserEmail = pEvent.getUser().getEmail();
        }
    }

    public void setRecordUid(String pRecordUid)
    {
        mRecordUid = pRecordUid;
    }

    public void setFormName(String pFormName)
    {
        mFormName = pFormName;
    }

    public void setErrorMessage(String pErrorMessage)
    {
        mErrorMessage = pErrorMessage;
    }

    /**
     * Columns in order: topic, time, user id, email, app uid, app name, form name, record uid,
     * result; null fields become empty columns. Only user id, app name, form name and the result
     * go through escapeCsv, which quotes a value containing a comma, quote or line break, so the
     * app name Sales, East becomes "Sales, East" and stays one column.
     */
    public String toCSVString()
    {
        String comma = ",";
        String emptyString = "";

        String content = mEventTopic + comma + mEventTime + comma
                + ((mUserId == null) ? emptyString : StringEscapeUtils.escapeCsv(mUserId.trim())) + comma
                + ((mUserEmail == null) ? emptyString : mUserEmail.trim()) + comma
                + ((mAppUid == null) ? emptyString : mAppUid) + comma
                + ((mAppName == null) ? emptyString : StringEscapeUtils.escapeCsv(mAppName)) + comma
                + ((mFormName == null) ? emptyString : StringEscapeUtils.escapeCsv(mFormName)) + comma
                + ((mRecordUid == null) ? emptyString : mRecordUid) + comma;

        String result = null;

        // Any topic containing "/error/" counts as a failure, e.g. "form/error/save" with the
        // message " bad input " gives Failed with error. bad input.
        if (mEventTopic.indexOf("/error/") == -1)
        {
            result = "Success";
        }
        else
        {
            result = "Failed with error. " + ((mErrorMessage == null) ? emptyString : mErrorMessage.trim());
        }

        result = StringEscapeUtils.escapeCsv(result);

        return content + result;

    }

}
