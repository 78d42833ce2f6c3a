/*
 * IGeneratorManager.injectPageContent takes the same page, path, variables and content as this
 * method, plus an encoding.
 */
package com.ibm.form.builder.service.generator;

import com.ibm.form.nitro.service.url.PageContent;

import java.util.Map;

/**
 * Changes the bytes of a page before it is served. Returns the content to serve, which may be
 * pContent itself.
 */
public interface IPageContentInjector
{
    byte[] inject(PageContent pPageContent, String pPath, Map<String, Object> pVariables, byte[] pContent);
}
