/*
 * An injector reports its phase through getRunWhen. It is handed one created file at a time,
 * together with the source, model and variables, so it can change that file.
 */
package com.ibm.form.builder.service.generator;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.source.application.ApplicationSource;

import java.util.Map;

/**
 * Changes each artifact created during one generation phase.
 */
public interface IArtifactInjector
{
    GenerateWhen getRunWhen();

    void inject(IGeneratorService pGenerator, ApplicationSource pSource, Object pModel,
            Map<String, Object> pVariables, IStorageFile pStorageFile);
}
