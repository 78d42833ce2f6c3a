/*
 * A sign-in failure raised by a service. The location is fixed when the exception is made, while
 * the service configuration id is set afterward through its setter and is null until then.
 */
package com.ibm.form.nitro.service.services;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

/**
 * A service refused the call until the user signs in to it. The location is where the user signs
 * in; the service configuration id names the mapping that made the call.
 */
public class ServiceAuthenticationException extends ServiceException
{

    private static final long serialVersionUID = 1L;

    private final String      mLocation;

    /**
     * null until setServiceConfigurationId is called.
     */
    private String            mServiceConfigurationId;

    public ServiceAuthenticationException(LocalizedString pMessage, Object[] pArgs, String pLocation)
    {
        // A null pArgs keeps the message as given; see ServiceException.
        super(pMessage, pArgs);
        mLocation = pLocation;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public String getServiceConfigurationId()
    {
        return mServiceConfigurationId;
    }

    public void setServiceConfigurationId(String pServiceConfigurationId)
    {
        mServiceConfigurationId = pServiceConfigurationId;
    }
}
