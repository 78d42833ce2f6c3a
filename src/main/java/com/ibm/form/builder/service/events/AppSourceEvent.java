/*
 * An event for a change to an application's source. It adds no fields and no properties, so an
 * event.filter on it sees only the topic, user.id and app.uid that Event supplies.
 */
package com.ibm.form.builder.service.events;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;
import com.ibm.form.nitro.source.application.ApplicationSource;

import java.util.Date;

/**
 * The source of an application was created, copied or saved. The handlers read the topic, app
 * and user; the source document is not kept.
 */
public class AppSourceEvent extends Event
{

    public AppSourceEvent(Date pEventTime, String pTopic, IUser pUser, IApplication pApp,
            ApplicationSource pSource)
    {
        super(pEventTime, pTopic, pUser, pApp);
    }
}
