/*
 * Supplies the shared helper that adds framing and Content-Security-Policy headers to page
 * responses.
 */
package com.ibm.form.nitro.service.url;

import com.ibm.form.nitro.service.config.NitroConfig;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

/**
 * Base of page contents, with the clickjacking headers every page gets.
 */
public abstract class AbstractPageContent implements PageContent
{

    /**
     * Adds the configured Content-Security-Policy, unless the page sends its own runtime policy,
     * and keeps the page out of frames of other origins when pForceSameOriginEmbedding is set.
     */
    public static void addCSPHeader(Response.ResponseBuilder pBuilder, NitroConfig pNitroConfig,
            boolean pForceSameOriginEmbedding, boolean pUseRuntimeCSP)
    {
        // With a runtime policy or no config, only the frame rule can remain, if it is requested.
        String csp = pNitroConfig == null || pUseRuntimeCSP ? null : pNitroConfig.getCSP();
        if (pForceSameOriginEmbedding)
        {
            pBuilder.header("X-Frame-Options", "SAMEORIGIN");
            // A config of default-src 'self' becomes default-src 'self'; frame-ancestors 'self',
            // and a blank config gives just frame-ancestors 'self'.
            csp = StringUtils.isBlank(csp) ? "frame-ancestors 'self'" : csp.trim() + "; frame-ancestors 'self'";
        }
        // A blank result adds no header.
        if (StringUtils.isNotBlank(csp))
        {
            pBuilder.header("Content-Security-Policy", csp.trim());
        }
    }
}
