package com.ibm.freedom.service.application.parser.form;

/**
 * Class representing a Form Address Field
 */
public class FormAddress extends OverviewAbleFormField
{
    /**
     * Constructor
     */
    public FormAddress()
    {
        // Passing TYPE_ADDRESS makes isAddress() true for this field.
        super(FormField.TYPE_ADDRESS);
    }
}
