package com.ibm.form.builder.verification.builder;

/**
 * The builder of a verifier for a path parameter.
 */
public interface IPathVerifierBuilder extends IRootVerifierBuilder
{
}
