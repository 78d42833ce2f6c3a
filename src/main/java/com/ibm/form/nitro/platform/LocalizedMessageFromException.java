/*
 * An exception message localized on demand: the given method is invoked on the exception for each
 * requested locale, and the plain message is both the base text and the fallback.
 */
package com.ibm.form.nitro.platform;

import com.ibm.form.platform.service.framework.i18n.LocalizedString;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * The message of an exception that offers getLocalizedMessage(Locale), rendered through that
 * method for the locale asked for.
 */
public class LocalizedMessageFromException extends LocalizedString
{
    private final Method mGetLocalizedMessage;
    private final Throwable mThrown;

    public LocalizedMessageFromException(Method pGetLocalizedMessage, Throwable pThrown)
    {
        // The plain message is the base string's value for callers that ignore the locale.
        super(pThrown.getMessage());
        mGetLocalizedMessage = pGetLocalizedMessage;
        mThrown = pThrown;
    }

    @Override
    public String toString(Locale pLocale)
    {
        try
        {
            // A null locale means the JVM default. Any reflection failure, including an exception
            // thrown by the method itself, falls back to getMessage.
            return (String)mGetLocalizedMessage.invoke(mThrown, pLocale == null ? Locale.getDefault() : pLocale);
        }
        catch (ReflectiveOperationException | IllegalArgumentException ex)
        {
            return mThrown.getMessage();
        }
    }
}
