package com.ibm.freedom.service.application.parser.form;

/**
 * Class representing a Form Custom Field
 */
public class FormCustom extends OverviewAbleFormField
{
    /**
     * Constructor
     */
    public FormCustom()
    {
        super(FormField.TYPE_CUSTOM);
        // Must follow super() to replace the inherited default; custom fields start with false.
        mDefaultOverviewValue = false;
    }
}
