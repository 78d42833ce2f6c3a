/*
 * An IApp that also reports whether its roles expose read and write services.
 */
package com.ibm.form.nitro.datastore.model;

/**
 * An application with the services its roles expose.
 */
public interface IApplicationWithServices extends IApp
{
	boolean isExposeRead();

	boolean isExposeWrite();
}
