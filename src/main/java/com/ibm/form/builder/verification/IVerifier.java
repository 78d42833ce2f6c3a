package com.ibm.form.builder.verification;

/**
 * Checks one input value of a request.
 *
 * @param <T> the type of the value checked
 */
public interface IVerifier<T>
{
    /**
     * Returns null when pValue passes, else the reason it fails. With pThrowOnFailure set, a
     * failure throws a ServicesPlatformBadArgException with that reason instead.
     */
    String verify(T pValue, boolean pThrowOnFailure);
}
