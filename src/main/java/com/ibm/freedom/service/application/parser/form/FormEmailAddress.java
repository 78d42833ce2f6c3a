package com.ibm.freedom.service.application.parser.form;

/**
 * Class representing a Form Email Address Field
 */
public class FormEmailAddress extends LengthAbleFormField
{
    /**
     * Constructor
     */
    public FormEmailAddress()
    {
        // TYPE_EMAIL_ADDRESS makes isEmailAddress() true for this field.
        super(FormField.TYPE_EMAIL_ADDRESS);
    }
}
