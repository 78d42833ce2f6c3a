/*
 * Shared constants; the line separator is the platform's, read once when the interface is loaded.
 */
package com.ibm.form.nitro.service.common;

/**
 * Constants of the services.
 */
public interface IServiceConstants
{
	String LINE_SEPARATOR = System.lineSeparator();
}
