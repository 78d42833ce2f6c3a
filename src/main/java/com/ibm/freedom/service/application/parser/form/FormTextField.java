package com.ibm.freedom.service.application.parser.form;

/**
 * Represents a form text field.
 */
public class FormTextField extends LengthAbleFormField{

	/**
	 * Constructor.
	 */
	public FormTextField() {
		// Adds no attributes of its own beyond those of LengthAbleFormField.
		super("textField"); //$NON-NLS-1$
	}
}
