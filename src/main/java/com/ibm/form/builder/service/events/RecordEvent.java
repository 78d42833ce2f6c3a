/*
 * An event for a record change made through REST, holding the form name and record id.
 * getProperties adds form.name and record.id on top of the base keys, and only when they are
 * non-null. DataEvent and ErrorEvent use the same keys, so one filter can span all three.
 */
package com.ibm.form.builder.service.events;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Date;
import java.util.Dictionary;

/**
 * A record of a form was submitted, updated or deleted through the REST interface.
 */
public class RecordEvent extends Event
{

    private final String mFormName;

    private final String mRecordId;

    public RecordEvent(Date pEventTime, String pTopic, IUser pUser, IApplication pApp,
            String pFormName, String pRecordId)
    {
        super(pEventTime, pTopic, pUser, pApp);
        mFormName = pFormName;
        mRecordId = pRecordId;
    }

    public String getFormName()
    {
        return mFormName;
    }

    public String getRecordId()
    {
        return mRecordId;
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
