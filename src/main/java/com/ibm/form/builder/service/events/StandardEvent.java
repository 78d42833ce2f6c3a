/*
 * An event with no fields of its own, for actions on a whole application; its properties are just
 * the base topic, user.id and app.uid.
 */
package com.ibm.form.builder.service.events;

import com.ibm.form.nitro.service.model.IApplication;
import com.ibm.form.nitro.service.model.IUser;

import java.util.Date;

/**
 * An action on a whole application that succeeded, such as a deploy or an export.
 */
public class StandardEvent extends Event
{
    public StandardEvent(Date pEventTime, String pTopic, IUser pUser, IApplication pApp)
    {
        super(pEventTime, pTopic, pUser, pApp);
    }
}
