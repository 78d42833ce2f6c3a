/*
 * Identifies a callable service and says which credentials, if any, its callers need.
 */
package com.ibm.form.nitro.service.services;

/**
 * A service that forms can call. A description that can also be run implements
 * executor.IServiceInvokee.
 */
public interface IServiceDescription
{
    String getId();

    /** null when the service needs no credentials. */
    IServiceCredentialsConfiguration getServiceCredentialsConfiguration();
}
