package com.ibm.form.nitro.datastore.model;

/**
 * A tag of an application, a row of FREEDOM.APPLICATION_TAGS.
 */
public interface IApplicationTag
{
}
