/*
 * Serves formula code from the component's own bundle. activate records the bundle and the folder,
 * and getCode reads one resource of that folder as UTF-8 text. activate must run before getCode.
 */
package com.ibm.form.nitro.service.services;

import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

/**
 * The formula component: the code of formula "id" is the bundle resource "{dir}/id.js"
 * (component property dir).
 */
public class FormulaService implements IFormulaService
{

    private Bundle mBundle;

    private String mDir;

    protected void activate(ComponentContext pContext)
    {
        mBundle = pContext.getBundleContext().getBundle();
        String dir = (String) pContext.getProperties().get("dir");
        // Adds a trailing slash only when it is missing: "formulas" and "formulas/" both give
        // "formulas/", so the id "sum" reads "formulas/sum.js".
        mDir = dir.endsWith("/") ? dir : dir + "/";
    }

    /**
     * An id that names no formula, or one that would leave the folder, fails.
     */
    @Override
    public String getCode(String pFormulaId)
    {
        // The pattern allows no slash, and the ".." test rejects ids such as "a..b"; a rejected id
        // skips the lookup and fails as an unknown formula.
        URL resource = pFormulaId.matches("[A-Za-z0-9_.-]+") && !pFormulaId.contains("..")
                ? mBundle.getResource(mDir + pFormulaId + ".js") : null;
        if (resource == null)
            throw new ServicesPlatformException("Unknown formula: " + pFormulaId);
        try
        {
            InputStream in = resource.openStream();
            try
            {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            finally
            {
                // Closed even when reading fails.
                in.close();
            }
        }
        catch (IOException ex)
        {
            throw new ServicesPlatformException(ex);
        }
    }
}
