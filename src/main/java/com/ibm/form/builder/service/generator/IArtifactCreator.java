/*
 * A creator reports its phase through getRunWhen. When called, it writes new files into the given
 * application directory, using the source, the model object and the shared variables.
 */
package com.ibm.form.builder.service.generator;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.source.application.ApplicationSource;

import java.util.Map;

/**
 * Creates extra artifacts in the application directory during one generation phase.
 */
public interface IArtifactCreator
{
    GenerateWhen getRunWhen();

    void generate(IGeneratorService pGenerator, ApplicationSource pSource, Object pModel,
            Map<String, Object> pVariables, IStorageFile pApplicationDirectory);
}
