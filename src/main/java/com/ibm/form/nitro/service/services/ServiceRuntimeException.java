/*
 * The unchecked counterpart to ServiceException: its base ServicesPlatformException is thrown by
 * FormulaService.getCode without a throws clause, so no caller has to catch it.
 */
package com.ibm.form.nitro.service.services;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;

/**
 * A service cannot be reached in the present state, such as outside a user's request.
 */
public class ServiceRuntimeException extends ServicesPlatformException
{

    private static final long serialVersionUID = 1L;

    public ServiceRuntimeException(LocalizedString pMessage)
    {
        super(pMessage);
    }
}
