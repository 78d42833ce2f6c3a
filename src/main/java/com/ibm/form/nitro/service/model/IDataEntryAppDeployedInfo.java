/*
 * A single entry point: publish reads a deployed ApplicationSource and applies what it declares to
 * the deployed application.
 */
package com.ibm.form.nitro.service.model;

import com.ibm.form.nitro.source.application.ApplicationSource;

/**
 * Publishes the security and pages of a deployed application from its source.
 */
public interface IDataEntryAppDeployedInfo
{
	void publish(ApplicationSource pAppSource);
}
