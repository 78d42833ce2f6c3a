package com.ibm.freedom.service.application.archive.exports;

import com.ibm.form.nitro.service.web.IHttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Configuration options for exports.
 */
public class ExportConfig
{
    public static final String EXPORT_MODE_SOURCE = "source";
    public static final String EXPORT_MODE_COMPILED = "compiled";

    private boolean mExportSecurity;
    private boolean mExportDeployed;
    private boolean mExportAllForms;
    private String[] mForms;
    private String mExportMode;
    private boolean mExportEmbeddedData;
    private boolean mExportSubmittedData;
    
    /**
     * Default constructor which will set reasonable defaults.
     */
    public ExportConfig() 
    {
        // By default the export is source mode with security, covers all forms and includes no
        // data.
        mExportMode = EXPORT_MODE_SOURCE;
        mExportEmbeddedData = false;
        mExportSubmittedData = false;
        mExportSecurity = true;
        mExportDeployed = false;
        mExportAllForms = true;
    }
    
    /**
     * Constructor which will initialize the settings from values
     * specified in the httphelper
     * 
     * @param pHttpHelper the httphelper containing configuration values
     */
    public ExportConfig(IHttpHelper pHttpHelper) 
    {
        // Defaults are set first so that parameters missing from the request fall back to them.
        this();
        setConfiguration(pHttpHelper);
    }
        
    /**
     * Determine if we should only export the application source
     * 
     * @return whether we should export the application source only
     */
    public boolean isSourceOnly()
    {
        // The comparison ignores case, so "SOURCE" counts as source. Any other mode, not only
        // "compiled", returns false.
        return mExportMode.equalsIgnoreCase(EXPORT_MODE_SOURCE);
    }

    /**
     * Set the export mode to use.  Should be one of EXPORT_MODE_SOURCE, 
     * EXPORT_MODE_COMPILED.
     * 
     * @param pMode the mode to use
     * @see #EXPORT_MODE_SOURCE
     * @see #EXPORT_MODE_COMPILED
     */
    public void setMode(String pMode)
    {
        mExportMode = pMode;
    }

    /**
     * Determine if the embedded data should be included in the 
     * export
     * 
     * @return if the embedded data should be included
     */
    public boolean isEmbeddedDataRequired()
    {
        return mExportEmbeddedData;
    }

    /**
     * Set if the embedded data should be included in the 
     * export
     * 
     * @param pRequired if the embedded data should be included
     */
    public void setEmbeddedDataRequired(boolean pRequired)
    {
        mExportEmbeddedData = pRequired;
    }

    /**
     * Determine if the submitted data should be included in the 
     * export
     * 
     * @return if the submitted data should be included
     */
    public boolean isSubmittedDataRequired()
    {
        return mExportSubmittedData;
    }

    /**
     * Set if the submitted data should be included in the 
     * export
     * 
     * @param pRequired if the submitted data should be included
     */
    public void setSubmittedDataRequired(boolean pRequired)
    {
        mExportSubmittedData = pRequired;
    }

    /**
     * Determine if security should be added to the file
     * 
     * @return if security should be added
     */
    public boolean isSecurity()
    {
        return mExportSecurity;
    }

    /**
     * Set if security should be added to the resulting
     * archive 
     * 
     * @param pSecurity if security should be added
     */
    public void setSecurity(boolean pSecurity)
    {
        mExportSecurity = pSecurity;
    }

    /**
     * Determine if only the deployed version should be 
     * included in the package
     * 
     * @return if the only the deployed version should be included
     */
    public boolean isDeployed()
    {
        return mExportDeployed;
    }

    /**
     * Set if only the deployed version should be 
     * included in the package
     * 
     * @param pDeployed if the only the deployed version should be included
     */
    public void setDeployed(boolean pDeployed)
    {
        mExportDeployed = pDeployed;
    }

    /**
     * Determine if all forms should be included in the package
     * 
     * @return if all forms should be included in the package
     */
    public boolean isAllForms()
    {
        return mExportAllForms;
    }

    /**
     * Set if all forms should be included in the package
     * 
     * @param pAllForms if all forms should be included in the package
     */
    public void setAllForms(boolean pAllForms)
    {
        mExportAllForms = pAllForms;
    }

    /**
     * Get the list of forms to include in the package.
     *
     * @return the list of forms to include, or null if none were set.
     */
    public String[] getForms()
    {
        return mForms;
    }

    /**
     * Set the list of forms to include in the package.
     *
     * @param pForms the names of the forms to include
     */
    public void setForms(String[] pForms)
    {
        mForms = pForms;
    }

    /**
     * Set the configuration of the export by extracting information from
     * the passed in query parameters
     * 
     * @param pHttpHelper the query parameters
     */
    public void setConfiguration(IHttpHelper pHttpHelper) 
    {
        // Determine if we want to include security
        String security = pHttpHelper.getParameter("security");

        // Determine what to include in the bundle
        String deployed = pHttpHelper.getParameter("lastdeployed");
        
        // Determine the list of forms to include.
        String forms = pHttpHelper.getParameter("forms");  // we'll decide later what to do with it.
        
        // All parameters are read before any are applied. A parameter that is absent leaves the
        // current value unchanged.
        String mode = pHttpHelper.getParameter("mode");
        
        String embeddedDataRequired = pHttpHelper.getParameter("embedded");
        String submittedDataRequired = pHttpHelper.getParameter("submitted");
        
        if(security != null) 
        {
            // Security stays on unless the value is exactly "false", case-sensitive, so "FALSE",
            // "no" or an empty value keep it enabled. The other flags work the other way round and
            // are enabled only by an exact "true".
            setSecurity(!"false".equals(security));
        }

        if(deployed != null) 
        {
            // Only the exact lowercase "true" turns this on. There is no length check here, so an
            // empty value turns it off, while an empty "embedded" or "submitted" value is ignored.
            setDeployed("true".equals(deployed));
        }
            
        if(forms != null) 
        {
            // Any "forms" parameter, even an empty one, turns off all-forms mode. An empty value
            // leaves an empty array, so no form is selected.
            setAllForms(false);
            
            // Commas and semicolons both separate names, and runs of delimiters give no empty
            // tokens. Spaces are kept, so "a, b" yields "a" and " b".
            StringTokenizer t = new StringTokenizer(forms, ",;");
            List<String> formList = new ArrayList<String>();
            while (t.hasMoreTokens())
            {
                formList.add(t.nextToken());
            }
            
            // Request order and duplicates are kept as given.
            setForms(formList.toArray(new String[]{}));
        } // end if forms

        // Export mode
        if (mode != null && mode.length() > 0)
        {
            // An empty mode is ignored and the previous mode stays.
            setMode(mode);
        } // end if mode

        // Export embedded data
        if (embeddedDataRequired != null && embeddedDataRequired.length() > 0)
        {
            setEmbeddedDataRequired("true".equals(embeddedDataRequired));
        } // end if embedded
        
        // Export submitted data
        if (submittedDataRequired != null && submittedDataRequired.length() > 0)
        {
            setSubmittedDataRequired("true".equals(submittedDataRequired));
        } // end if submitted
    }
}
