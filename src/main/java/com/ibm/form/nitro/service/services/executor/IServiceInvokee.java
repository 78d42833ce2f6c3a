/*
 * The contract between service mappings and a runnable service: inputs go in, outputs come out,
 * and it can report the inputs it reads.
 */
package com.ibm.form.nitro.service.services.executor;

import java.util.Map;
import java.util.Set;

/**
 * Something that runs on a map of named inputs and answers a map of named outputs.
 */
public interface IServiceInvokee
{
    /** Adds the names of the inputs it reads. */
    void provideDependencies(Set<String> pDependencies);

    Map<String, Object> execute(Map<String, Object> pData);
}
