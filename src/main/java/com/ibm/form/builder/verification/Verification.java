/*
 * Two static entry points. newVerifierBuilder hands out a fresh builder for each verifier, and
 * inputVerification runs built verifiers in throw mode against request values.
 */
package com.ibm.form.builder.verification;

import com.ibm.form.builder.verification.builder.IRootVerifierBuilder;
import com.ibm.form.builder.verification.builder.VerifierBuilder;

/**
 * Entry points of input verification.
 */
public final class Verification
{

    private Verification()
    {
    }

    /**
     * Starts a verifier for one path or query parameter.
     */
    public static IRootVerifierBuilder newVerifierBuilder()
    {
        return new VerifierBuilder();
    }

    /**
     * Verifies pairs of verifier and value, in order, and throws at the first failure. For
     * example inputVerification(sOrgVerifier, pOrg, sAppIdPathVerifier, pAppId).
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void inputVerification(Object... pVerifiersAndValues)
    {
        // Steps two elements at a time, and a trailing unpaired element is ignored. Each verify
        // throws on its first failure, so later pairs go unchecked. An element in a verifier slot
        // that is not an IVerifier causes a ClassCastException.
        for (int i = 0; i + 1 < pVerifiersAndValues.length; i += 2)
        {
            ((IVerifier) pVerifiersAndValues[i]).verify(pVerifiersAndValues[i + 1], true);
        }
    }
}
