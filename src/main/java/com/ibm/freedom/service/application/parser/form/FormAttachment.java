package com.ibm.freedom.service.application.parser.form;

/**
 * Class representing a Form Attachment Field
 */
public class FormAttachment extends OverviewAbleFormField
{
    /**
     * Constructor
     */
    public FormAttachment()
    {
        // TYPE_ATTACHMENT makes both isAttachment() and isClob() true.
        super(FormField.TYPE_ATTACHMENT);
    }
}
