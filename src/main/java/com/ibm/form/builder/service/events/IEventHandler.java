/*
 * handleEvent takes the base Event, so a handler reads subclass fields such as getFormName only
 * after a cast.
 */
package com.ibm.form.builder.service.events;

/**
 * A handler service. It is registered with an "event.topics" property and an optional
 * "event.filter" LDAP filter that is matched against {@link Event#getProperties()}.
 */
public interface IEventHandler
{
    void handleEvent(Event pEvent);
}
