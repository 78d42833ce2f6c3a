/*
 * Builds the requested, used and fallback locales of a request with ICU. The three shorter
 * overloads all end in the four-argument calculateLocale: a set of Accept-Language entries is
 * first turned into a LocalePriorityList in the set's order, and a missing list of supported
 * locales becomes null. Every call also stores the locale used for the current thread's request.
 */
package com.ibm.form.nitro.service.web;

import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;
import com.ibm.form.platform.service.rest.jaxrs.RESTLanguageType;
import com.ibm.icu.util.LocaleMatcher;
import com.ibm.icu.util.LocalePriorityList;
import com.ibm.icu.util.ULocale;

import java.util.Locale;
import java.util.SortedSet;

/**
 * Chooses the locale of a web request. Index 0 of the result is the locale the request asked
 * for: the "nl" query parameter, else the first of the Accept-Language list, else the server's
 * locale. Index 1 is the locale the response uses: the best match among the supported locales,
 * or the requested locale when no list of supported locales is given. Index 2 is the fallback: the
 * first supported locale, or the locale used when none is given. The locale used becomes
 * the locale of the current request (thread-local "Locale_Request").
 */
public final class LocaleUtils
{

    private LocaleUtils()
    {
    }

    public static ULocale[] calculateLocale(String pQueryLocale, SortedSet<RESTLanguageType> pAcceptLanguages)
    {
        return calculateLocale(pQueryLocale, pAcceptLanguages, null);
    }

    public static ULocale[] calculateLocale(String pQueryLocale, SortedSet<RESTLanguageType> pAcceptLanguages,
            LocalePriorityList pSupported)
    {
        LocalePriorityList.Builder builder = null;
        if (pAcceptLanguages != null)
        {
            for (RESTLanguageType language : pAcceptLanguages)
            {
                ULocale locale = ULocale.forLocale(language.getLocale());
                // The first locale starts a builder through LocalePriorityList.add and later ones
                // are appended, so the set's sort order becomes priority order; a null or empty
                // set leaves builder null and passes a null request list on.
                builder = builder == null ? LocalePriorityList.add(locale) : builder.add(locale);
            }
        }
        return calculateLocale(pQueryLocale, builder == null ? null : builder.build(true), pSupported);
    }

    public static ULocale[] calculateLocale(String pQueryLocale, LocalePriorityList pRequested)
    {
        return calculateLocale(pQueryLocale, pRequested, null);
    }

    public static ULocale[] calculateLocale(String pQueryLocale, LocalePriorityList pRequested,
            LocalePriorityList pSupported)
    {
        LocalePriorityList requested = pRequested;
        if (pQueryLocale != null && pQueryLocale.trim().length() > 0)
        {
            // A non-blank nl value replaces the whole request list, so Accept-Language is then
            // ignored; "fr_CA " is trimmed and becomes the tag "fr-CA".
            requested = LocalePriorityList.add(ULocale.forLanguageTag(pQueryLocale.trim().replace('_', '-'))).build();
        }
        // The server default stands in when nothing was requested or the request list is empty.
        ULocale requestedLocale = ULocale.forLocale(Locale.getDefault());
        if (requested != null && requested.iterator().hasNext())
        {
            requestedLocale = requested.iterator().next();
        }
        ULocale actualLocale = requestedLocale;
        ULocale fallbackLocale = null;
        if (pSupported != null && pSupported.iterator().hasNext())
        {
            fallbackLocale = pSupported.iterator().next();
            // With no request list the matcher is asked about the server default alone. Example:
            // supported [en, de] and nl=de give de as the locale used and en as the fallback.
            actualLocale = new LocaleMatcher(pSupported).getBestMatch(
                    requested != null ? requested : LocalePriorityList.add(requestedLocale).build());
        }
        // Stored as a java.util.Locale converted from the ICU locale used.
        ThreadLocalStorage.setThreadLocal("Locale_Request", actualLocale.toLocale(), null,
                ThreadLocalStorage.ON_REQUEST_COMPLETE);
        // Without supported locales all three entries are the same locale, since the requested
        // locale is also the one used and the fallback.
        return new ULocale[] { requestedLocale, actualLocale, fallbackLocale == null ? actualLocale : fallbackLocale };
    }
}
