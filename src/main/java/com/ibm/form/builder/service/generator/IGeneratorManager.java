/*
 * Front for the registered extensions. Creators and injectors each name one GenerateWhen phase
 * through getRunWhen, and generate and fileCreated take a phase as pWhen, so the phase selects
 * which of them a call concerns. injectPageContent returns the bytes to serve for one page, given
 * its path, variables, content and an encoding.
 */
package com.ibm.form.builder.service.generator;

import com.ibm.form.nitro.service.storage.IStorageFile;
import com.ibm.form.nitro.service.url.PageContent;
import com.ibm.form.nitro.source.application.ApplicationSource;
import com.ibm.form.platform.service.rest.jaxrs.RESTEncodingEnum;

import java.util.Map;

/**
 * Runs the registered artifact creators, artifact injectors and page content injectors.
 */
public interface IGeneratorManager
{
    void generate(GenerateWhen pWhen, ApplicationSource pSource, Object pModel,
            Map<String, Object> pVariables, IStorageFile pApplicationDirectory);

    void fileCreated(GenerateWhen pWhen, IStorageFile pStorageFile, ApplicationSource pSource,
            Object pModel, Map<String, Object> pVariables);

    byte[] injectPageContent(PageContent pPageContent, String pPath, Map<String, Object> pVariables,
            byte[] pContent, RESTEncodingEnum pEncoding);
}
