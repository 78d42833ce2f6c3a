/*
 * A checked service error whose text comes from a localized string when one is given, and
 * otherwise from Throwable's own message handling.
 */
package com.ibm.form.nitro.service.services;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.i18n.LocalizedStringDelegator;

/**
 * A service could not be found, described or invoked.
 */
public class ServiceException extends Exception
{

    private static final long     serialVersionUID = 1L;

    private final LocalizedString mLocalizedString;

    public ServiceException(LocalizedString pMessage, Object[] pArgs)
    {
        super();
        // Arguments are bound only when they are given; a null pArgs keeps pMessage itself.
        mLocalizedString = pArgs == null ? pMessage : new LocalizedStringDelegator(pMessage, pArgs);
    }

    public ServiceException(Throwable pCause)
    {
        super(pCause);
        // With no localized string, both message methods fall back to Throwable, which for a cause
        // gives the cause's toString.
        mLocalizedString = null;
    }

    @Override
    public String getMessage()
    {
        return mLocalizedString != null ? mLocalizedString.toStringAsApp() : super.getMessage();
    }

    @Override
    public String getLocalizedMessage()
    {
        return mLocalizedString != null ? mLocalizedString.toStringAsRequest() : super.getLocalizedMessage();
    }
}
