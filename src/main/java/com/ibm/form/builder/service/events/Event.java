/*
 * The base of every event: a set of time, topic, user and application that is fixed at
 * construction and never changed. getProperties builds a fresh Hashtable on each call. A subclass
 * calls super.getProperties() and then adds its own keys through putIfSet. The dictionary a
 * handler's event.filter sees is therefore built in one pass, from the general keys to the
 * specific ones.
 */
package com.ibm.form.builder.service.events;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Something that happened to an application, done by a user at a time. The topic is a path such
 * as "builder/app/deploy"; failures use "builder/error/" followed by the topic of the action.
 */
public abstract class Event
{

    private final Date         mEventTime;

    private final String       mTopic;

    private final IUser        mUser;

    private final IApplication mApp;

    protected Event(Date pEventTime, String pTopic, IUser pUser, IApplication pApp)
    {
        mEventTime = pEventTime;
        mTopic = pTopic;
        mUser = pUser;
        mApp = pApp;
    }

    public Date getEventTime()
    {
        return mEventTime;
    }

    public String getTopic()
    {
        return mTopic;
    }

    public IUser getUser()
    {
        return mUser;
    }

    public IApplication getApp()
    {
        return mApp;
    }

    /**
     * The values a handler's "event.filter" is matched against: "event.topics", and "user.id" and
     * "app.uid" when the event has a user or an application. Subclasses add their own.
     */
    public Dictionary<String, Object> getProperties()
    {
        // A new table per call lets each subclass add to it without affecting other callers'
        // copies. Hashtable refuses null values, so mTopic must not be null, and the optional keys
        // below are checked before they are put.
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("event.topics", mTopic);
        if (mUser != null && mUser.getUserId() != null)
            properties.put("user.id", mUser.getUserId());
        if (mApp != null && mApp.getUid() != null)
            properties.put("app.uid", mApp.getUid());
        return properties;
    }

    protected static void putIfSet(Dictionary<String, Object> pProperties, String pKey, Object pValue)
    {
        if (pValue != null)
            pProperties.put(pKey, pValue);
    }
}
