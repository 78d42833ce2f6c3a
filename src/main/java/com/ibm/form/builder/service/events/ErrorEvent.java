/*
 * An event for a failed action. The short constructor leaves the form and record null, so only the
 * topic, user.id and app.uid reach getProperties. The long constructor adds form.name and
 * record.id when they are set. The message is kept for handlers through getMessage but is never
 * put among the properties, so an event.filter cannot select on it.
 */
package com.ibm.form.builder.service.events;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Date;
import java.util.Dictionary;

/**
 * An action that failed, with the failure's message and, for record actions, the form and record.
 */
public class ErrorEvent extends Event
{

    private final String mFormName;

    private final String mRecordId;

    private final String mMessage;

    public ErrorEvent(Date pEventTime, String pTopic, IUser pUser, IApplication pApp, String pMessage)
    {
        // Passes null for the form and record so that putIfSet skips both keys.
        this(pEventTime, pTopic, pUser, pApp, null, null, pMessage);
    }

    public ErrorEvent(Date pEventTime, String pTopic, IUser pUser, IApplication pApp,
            String pFormName, String pRecordId, String pMessage)
    {
        super(pEventTime, pTopic, pUser, pApp);
        mFormName = pFormName;
        mRecordId = pRecordId;
        mMessage = pMessage;
    }

    public String getFormName()
    {
        return mFormName;
    }

    public String getRecordId()
    {
        return mRecordId;
    }

    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public Dictionary<String, Object> getProperties()
    {
        Dictionary<String, Object> properties = super.getProperties();
        putIfSet(properties, "form.name", mFormName);
        putIfSet(properties, "record.id", mRecordId);
        return properties;
    }
}
