/*
 * Names a credentials provider and reads that provider's settings by name.
 */
package com.ibm.form.nitro.service.services;

/**
 * How the caller of a service proves who it is, such as "basic" with a "realm".
 */
public interface IServiceCredentialsConfiguration
{
    String getProviderId();

    String getProperty(String pName);
}
