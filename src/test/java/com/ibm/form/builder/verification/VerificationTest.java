/*
 * Checks the request verifiers. A verifier's verify returns null when a value passes and a
 * non-null result when it is refused. Verification.inputVerification takes verifier and value
 * pairs and throws ServicesPlatformException on a refusal.
 */
package com.ibm.form.builder.verification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.form.builder.service.verifier.StandardVerifiers;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import org.junit.Test;

public class VerificationTest
{
    @Test
    public void restrictedValuesAndMissingValues()
    {
        IVerifier<Object> optional = Verification.newVerifierBuilder().setQueryParam("state")
                .addRestrictedValues("all", "active").toVerifier();
        IVerifier<Object> required = Verification.newVerifierBuilder().setPathParam("page").setNotEmpty()
                .addRestrictedValues("index").toVerifier();
        // 'active' is one of the allowed values, so it passes.
        assertNull(optional.verify("active", false));
        // A missing value passes the optional verifier because it is not marked not-empty.
        assertNull(optional.verify(null, false));
        // Restricted values match case-sensitively, so 'Active' is refused.
        assertNotNull(optional.verify("Active", false));
        // setNotEmpty makes an empty string a refusal.
        assertNotNull(required.verify("", false));
        try
        {
            // 'all' passes the first pair, so the throw has to come from 'other' failing the
            // required verifier's single allowed value.
            Verification.inputVerification(optional, "all", required, "other");
            fail("a value outside the restricted values must be refused");
        }
        catch (ServicesPlatformException expected)
        {
        }
    }

    @Test
    public void redirectStaysOnThisServer()
    {
        assertNull(StandardVerifiers.sRedirectURLVerifier.verify("/secure/org/ide/manager.html?x=1", false));
        // Absolute, protocol-relative and script-scheme values are all refused; only the path on
        // this server passes.
        assertNotNull(StandardVerifiers.sRedirectURLVerifier.verify("http://elsewhere.example/", false));
        assertNotNull(StandardVerifiers.sRedirectURLVerifier.verify("//elsewhere.example/", false));
        assertNotNull(StandardVerifiers.sRedirectURLVerifier.verify("javascript:alert(1)", false));
    }

    @Test
    public void idsRefuseCharactersOutsideTheirSet()
    {
        assertNull(StandardVerifiers.sAppIdPathVerifier.verify("0f1e-Ab_c.d", false));
        // A relative path made of '..' and '/' is refused.
        assertNotNull(StandardVerifiers.sAppIdPathVerifier.verify("../etc", false));
        // A negative page number is refused.
        assertNotNull(StandardVerifiers.sPageNumberQueryVerifier.verify(-1, false));
    }
}
