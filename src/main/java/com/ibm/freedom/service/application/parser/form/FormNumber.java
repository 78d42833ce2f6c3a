/*
 * Number form field whose type name passed to its length-aware parent is "number".
 */
package com.ibm.freedom.service.application.parser.form;

public class FormNumber extends LengthAbleFormField
{
    public FormNumber()
    {
        super("number");
    }
}
