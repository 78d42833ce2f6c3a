/*
 * An event for a change to form data, carrying the form name and record id beside the base time,
 * topic, user and app. getProperties extends the base dictionary with form.name and record.id.
 * These are the same keys RecordEvent uses, so one event.filter such as (form.name=Expense)
 * matches data events and record events alike.
 */
package com.ibm.form.builder.service.events;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Date;
import java.util.Dictionary;
import java.util.Map;

/**
 * Data of a form was inserted, updated or deleted by the application handler. The handlers read
 * the form and record id; the business object is not kept.
 */
public class DataEvent extends Event
{

    private final String mFormName;

    private final String mDataUID;

    public DataEvent(Date pEventTime, String pTopic, IUser pUser, IApplication pApp,
            String pFormName, String pDataUID, Map<String, Object> pBusinessObject)
    {
        super(pEventTime, pTopic, pUser, pApp);
        mFormName = pFormName;
        mDataUID = pDataUID;
    }

    public String getFormName()
    {
        return mFormName;
    }

    public String getDataUID()
    {
        return mDataUID;
    }

    @Override
    public Dictionary<String, Object> getProperties()
    {
        Dictionary<String, Object> properties = super.getProperties();
        putIfSet(properties, "form.name", mFormName);
        putIfSet(properties, "record.id", mDataUID);
        return properties;
    }
}
