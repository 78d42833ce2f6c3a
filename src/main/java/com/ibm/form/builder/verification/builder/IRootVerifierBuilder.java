/*
 * A fluent builder: each setter returns the builder so calls chain, and toVerifier ends the chain
 * with an IVerifier. setPathParam returns the path variant of the same builder. The parameter name
 * serves only to label failure messages.
 */
package com.ibm.form.builder.verification.builder;

import com.ibm.form.builder.verification.IVerifier;

/**
 * Builds a verifier for one parameter. Without setNotEmpty a missing or empty value passes;
 * every other rule applies to the value's string form.
 */
public interface IRootVerifierBuilder
{
    IRootVerifierBuilder setQueryParam(String pName);

    IPathVerifierBuilder setPathParam(String pName);

    IRootVerifierBuilder setNotEmpty();

    /** The value must equal one of pValues exactly. */
    IRootVerifierBuilder addRestrictedValues(String... pValues);

    /**
     * With pAllowed set, the value may only use the characters in pCharacters; otherwise it may
     * use none of them.
     */
    IRootVerifierBuilder addRestrictedCharacters(String pCharacters, boolean pAllowed);

    /** The value must be a UUID such as "123e4567-e89b-12d3-a456-426614174000". */
    IRootVerifierBuilder addUUIDVerifier();

    <T> IVerifier<T> toVerifier();
}
