/*
 * Collects rules through the fluent setters. At toVerifier it copies them into final locals that
 * an anonymous IVerifier captures, so a verifier stays fixed even if the builder changes
 * afterwards. The verifier reads the value's string form and checks emptiness, then allowed
 * values, then characters, then the UUID form. It reports only the first failure, and throws it
 * when asked.
 */
package com.ibm.form.builder.verification.builder;

import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformBadArgException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The one builder of parameter verifiers; it serves path and query parameters alike.
 */
public class VerifierBuilder implements IPathVerifierBuilder
{

    /**
     * Matches the whole value, in 8-4-4-4-12 groups of hex digits in either case.
     */
    private static final Pattern sUUID = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * Used in failure texts. setQueryParam and setPathParam both overwrite it, so the last call
     * wins.
     */
    private String             mDescription = "parameter";

    private boolean            mNotEmpty;

    /**
     * Grows with each addRestrictedValues call; an empty list disables the check.
     */
    private final List<String> mRestrictedValues = new ArrayList<String>();

    /**
     * Each character set is replaced, not merged, by a later addRestrictedCharacters call of the
     * same kind. Both sets may be in force at once, and null disables a check.
     */
    private String             mAllowedCharacters;

    private String             mForbiddenCharacters;

    private boolean            mUUID;

    @Override
    public IRootVerifierBuilder setQueryParam(String pName)
    {
        mDescription = "query parameter " + pName;
        return this;
    }

    @Override
    public IPathVerifierBuilder setPathParam(String pName)
    {
        mDescription = "path parameter " + pName;
        return this;
    }

    @Override
    public IRootVerifierBuilder setNotEmpty()
    {
        mNotEmpty = true;
        return this;
    }

    @Override
    public IRootVerifierBuilder addRestrictedValues(String... pValues)
    {
        mRestrictedValues.addAll(Arrays.asList(pValues));
        return this;
    }

    @Override
    public IRootVerifierBuilder addRestrictedCharacters(String pCharacters, boolean pAllowed)
    {
        if (pAllowed)
            mAllowedCharacters = pCharacters;
        else
            mForbiddenCharacters = pCharacters;
        return this;
    }

    @Override
    public IRootVerifierBuilder addUUIDVerifier()
    {
        mUUID = true;
        return this;
    }

    @Override
    public <T> IVerifier<T> toVerifier()
    {
        final String description = mDescription;
        final boolean notEmpty = mNotEmpty;
        // A copy of the list, so values added to the builder later do not reach this verifier.
        final List<String> restrictedValues = new ArrayList<String>(mRestrictedValues);
        final String allowed = mAllowedCharacters;
        final String forbidden = mForbiddenCharacters;
        final boolean uuid = mUUID;
        return new IVerifier<T>()
        {
            @Override
            public String verify(T pValue, boolean pThrowOnFailure)
            {
                // A null value is treated as empty, and anything else is checked through
                // String.valueOf, so an Integer 12 is checked as "12".
                String value = pValue == null ? "" : String.valueOf(pValue);
                String failure = null;
                // An empty value skips every other rule and fails only with setNotEmpty. For
                // sOrderQueryVerifier, "ASC" fails at the allowed-values step with "must be one of
                // [asc, desc]", and no later rule is tried.
                if (value.length() == 0)
                {
                    if (notEmpty)
                        failure = "The " + description + " is missing.";
                }
                else if (!restrictedValues.isEmpty() && !restrictedValues.contains(value))
                    failure = "The " + description + " must be one of " + restrictedValues + ".";
                else if (!hasOnlyAllowed(value, allowed) || hasForbidden(value, forbidden))
                    failure = "The " + description + " holds a character that is not allowed.";
                else if (uuid && !sUUID.matcher(value).matches())
                    failure = "The " + description + " is not a UUID.";
                // The exception is thrown after the text is built, so the exception and the return
                // value carry the same message.
                if (failure != null && pThrowOnFailure)
                    throw new ServicesPlatformBadArgException(new LocalizedString(failure));
                return failure;
            }
        };
    }

    /**
     * With pAllowed "0123456789", "42" passes and "4a" fails at 'a'; a null set allows everything.
     */
    private static boolean hasOnlyAllowed(String pValue, String pAllowed)
    {
        if (pAllowed == null)
            return true;
        for (int i = 0; i < pValue.length(); i++)
            if (pAllowed.indexOf(pValue.charAt(i)) < 0)
                return false;
        return true;
    }

    /**
     * Stops at the first forbidden character; a null set forbids nothing.
     */
    private static boolean hasForbidden(String pValue, String pForbidden)
    {
        if (pForbidden == null)
            return false;
        for (int i = 0; i < pValue.length(); i++)
            if (pForbidden.indexOf(pValue.charAt(i)) >= 0)
                return true;
        return false;
    }
}
