/*
 * Names the three start states that a background service is tracked through.
 */
package com.ibm.form.nitro.service.config;

/**
 * The start state of a background service.
 */
public enum ServiceStatus
{
	INIT, STARTREQUESTED, STARTED
}
