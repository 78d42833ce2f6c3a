package com.ibm.freedom.service.application.parser.form;

/**
 * Class representing a Form Checkbox Field
 */
public class FormCheckbox extends OverviewAbleFormField
{
    /**
     * Constructor
     */
    public FormCheckbox()
    {
        // TYPE_CHECKBOX is what makes isBoolean() true for this field.
        super(FormField.TYPE_CHECKBOX);
    }
}
