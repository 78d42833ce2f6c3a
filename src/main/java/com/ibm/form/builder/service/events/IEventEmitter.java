/*
 * The one entry point for publishing an Event; emitEvent returns nothing.
 */
package com.ibm.form.builder.service.events;

/**
 * Hands an event to every handler service registered for its topic.
 */
public interface IEventEmitter
{
    void emitEvent(Event pEvent);
}
