/*
 * Prebuilt verifiers for common request parameters. Fields of an interface are implicitly public,
 * static and final, so each verifier is a single instance used by every request at once. The
 * builder-made verifiers hold only copies taken at toVerifier, and the hand-written ones keep no
 * state. Each verify returns null or a failure text, and throws instead when asked, through
 * Failure.report. Verification.inputVerification takes these verifiers in verifier and value
 * pairs.
 */
package com.ibm.form.builder.service.verifier;

import com.ibm.form.builder.verification.IVerifier;
import com.ibm.form.builder.verification.Verification;
import com.ibm.form.platform.service.dispatcher.Request;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformBadArgException;
import com.ibm.form.platform.service.framework.i18n.LocalizedString;
import com.ibm.form.platform.service.framework.util.ThreadLocalStorage;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

/**
 * The verifiers of the parameters that many resources share. A resource implements this
 * interface to use them by their simple names.
 */
public interface StandardVerifiers
{

    /** Letters, digits, '-', '_' and '.': the characters of ids, names and version segments. */
    String         ID_CHARACTERS                = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.";

    /**
     * A value such as "-1" or "1.5" fails, because '-' and '.' are not digits. Only the characters
     * are checked, so a string of digits of any length passes.
     */
    String         DIGITS                       = "0123456789";

    /** The org of the request must have been established. */
    IVerifier<Object> sOrgVerifier              = new IVerifier<Object>()
    {
        @Override
        public String verify(Object pValue, boolean pThrowOnFailure)
        {
            // Any non-null value passes, whatever its type.
            return Failure.report(pValue == null ? "The organization of the request is unknown." : null,
                    pThrowOnFailure);
        }
    };

    /**
     * Ids must be non-empty and use only ID_CHARACTERS, so "my-app_1.0" passes while "my app" and
     * "" fail.
     */
    IVerifier<Object> sAppIdPathVerifier        = Verification.newVerifierBuilder().setPathParam("appId")
            .setNotEmpty().addRestrictedCharacters(ID_CHARACTERS, true).toVerifier();

    IVerifier<Object> sFormNamePathVerifier     = Verification.newVerifierBuilder().setPathParam("formName")
            .setNotEmpty().addRestrictedCharacters(ID_CHARACTERS, true).toVerifier();

    IVerifier<Object> sRecordIdPathVerifier     = Verification.newVerifierBuilder().setPathParam("recordId")
            .setNotEmpty().addRestrictedCharacters(ID_CHARACTERS, true).toVerifier();

    /**
     * Without setNotEmpty a missing page passes; "2" passes, while "-2" and "two" fail.
     */
    IVerifier<Object> sPageNumberQueryVerifier  = Verification.newVerifierBuilder().setQueryParam("page")
            .addRestrictedCharacters(DIGITS, true).toVerifier();

    IVerifier<Object> sPageSizeQueryVerifier    = Verification.newVerifierBuilder().setQueryParam("pageSize")
            .addRestrictedCharacters(DIGITS, true).toVerifier();

    /**
     * Values must match exactly, so "ASC" fails; an absent order passes.
     */
    IVerifier<Object> sOrderQueryVerifier       = Verification.newVerifierBuilder().setQueryParam("order")
            .addRestrictedValues("asc", "desc").toVerifier();

    /**
     * Only the lowercase strings "true" and "false" pass, or no value at all.
     */
    IVerifier<Object> sDraftQueryVerifier       = Verification.newVerifierBuilder().setQueryParam("draft")
            .addRestrictedValues("true", "false").toVerifier();

    /**
     * A blocklist rather than an allowlist: any character outside the listed separators,
     * wildcards, quote, angle brackets, pipe and line breaks passes. For example, "report 1.pdf"
     * passes and "a/b.pdf" fails.
     */
    IVerifier<Object> sFileNameQueryVerifier    = Verification.newVerifierBuilder().setQueryParam("filename")
            .addRestrictedCharacters("/\\:*?\"<>|\r\n", false).toVerifier();

    IVerifier<Object> sNLQueryVerifier          = Verification.newVerifierBuilder().setQueryParam("nl")
            .addRestrictedCharacters(ID_CHARACTERS, true).toVerifier();

    IVerifier<Object> sVersionPathVerifier      = Verification.newVerifierBuilder().setPathParam("version")
            .setNotEmpty().addRestrictedCharacters(ID_CHARACTERS, true).toVerifier();

    /**
     * Digits only, unlike sVersionPathVerifier, which also takes letters and '.'; so "3" passes
     * here and "1.2" does not.
     */
    IVerifier<Object> sAppVersionPathVerifier   = Verification.newVerifierBuilder().setPathParam("appVersion")
            .setNotEmpty().addRestrictedCharacters(DIGITS, true).toVerifier();

    IVerifier<Object> sEnvPathVerifier          = Verification.newVerifierBuilder().setPathParam("env")
            .setNotEmpty().addRestrictedCharacters(ID_CHARACTERS, true).toVerifier();

    IVerifier<Object> sRequestedLocalePathVerifier = Verification.newVerifierBuilder().setPathParam("reqlocale")
            .setNotEmpty().addRestrictedCharacters(ID_CHARACTERS, true).toVerifier();

    IVerifier<Object> sActualLocalePathVerifier = Verification.newVerifierBuilder().setPathParam("actlocale")
            .setNotEmpty().addRestrictedCharacters(ID_CHARACTERS, true).toVerifier();

    /**
     * The value is the pair { "nl" query value, Accept-Language set }: a request must name its
     * language in at least one of them.
     */
    IVerifier<Object[]> sNLOrAcceptLanguageVerifier = new IVerifier<Object[]>()
    {
        @Override
        public String verify(Object[] pValue, boolean pThrowOnFailure)
        {
            // When pValue is not null it must hold at least two elements, or indexing throws
            // ArrayIndexOutOfBoundsException. A null array counts as naming no language.
            Object nl = pValue == null ? null : pValue[0];
            Object languages = pValue == null ? null : pValue[1];
            boolean hasNL = nl != null && nl.toString().length() > 0;
            // The languages must come as a Collection; a non-empty array or a single String counts
            // as absent.
            boolean hasLanguages = languages instanceof Collection && !((Collection<?>) languages).isEmpty();
            // For example, { "", [] } fails, while { null, ["en"] } and { "de", null } pass.
            return Failure.report(hasNL || hasLanguages ? null
                    : "The request names no language in the nl parameter or the Accept-Language header.",
                    pThrowOnFailure);
        }
    };

    /** A redirect target must stay on this server: a path, or a URL of this server's scheme, host and port. */
    IVerifier<Object> sRedirectURLVerifier      = new IVerifier<Object>()
    {
        @Override
        public String verify(Object pValue, boolean pThrowOnFailure)
        {
            return Failure.report(Failure.checkLocalURL(pValue, "redirect"), pThrowOnFailure);
        }
    };

    IVerifier<Object> sWASReqURLVerifier        = new IVerifier<Object>()
    {
        @Override
        public String verify(Object pValue, boolean pThrowOnFailure)
        {
            // Same rule as the redirect check; only the name in the failure text differs.
            return Failure.report(Failure.checkLocalURL(pValue, "WASReqURL"), pThrowOnFailure);
        }
    };

    /**
     * Helpers of the verifiers above.
     */
    final class Failure
    {
        private Failure()
        {
        }

        /**
         * Returns the failure unchanged, so a pass yields null. It throws only when there is a
         * failure and pThrowOnFailure is set.
         */
        static String report(String pFailure, boolean pThrowOnFailure)
        {
            if (pFailure != null && pThrowOnFailure)
                throw new ServicesPlatformBadArgException(new LocalizedString(pFailure));
            return pFailure;
        }

        /**
         * Returns null when pValue passes and the failure text otherwise. A missing or empty value
         * passes, so this check never makes the parameter required.
         */
        static String checkLocalURL(Object pValue, String pName)
        {
            if (pValue == null || pValue.toString().length() == 0)
                return null;
            String value = pValue.toString();
            String failure = "The " + pName + " URL must be a path or a URL of this server.";
            // "//host" and "/\host" name another host even without a scheme.
            if (value.startsWith("//") || value.startsWith("/\\") || value.startsWith("\\"))
                return failure;
            try
            {
                URI uri = new URI(value);
                // A relative reference such as "/forms/app?x=1" or "page.html" has no scheme and
                // no authority, so it passes.
                if (uri.getScheme() == null && uri.getAuthority() == null)
                    return null;
                // An absolute URL passes when it names the server the request came in on.
                Request request = ThreadLocalStorage.getThreadLocal("request", Request.class);
                // getSchemeHostPort is parsed so that its scheme and authority can be compared.
                // With no request stored under "request" on this thread, server stays null and
                // every absolute URL fails.
                URI server = request == null ? null : new URI(request.getSchemeHostPort());
                return server != null && server.getScheme().equalsIgnoreCase(String.valueOf(uri.getScheme()))
                        && server.getAuthority().equalsIgnoreCase(String.valueOf(uri.getAuthority())) ? null : failure;
            }
            catch (URISyntaxException ex)
            {
                // A value the URI parser rejects, such as one holding a space, also fails.
                return failure;
            }
        }
    }
}
